/*
 * Builds the HTTP client for downloads. It has 30 s connect and read timeouts and a redirect
 * strategy that reports each redirect's file name to a listener before following it.
 */
package net.youmi.toolkit.android;

import android.content.Context;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * 下载用的网络对象
 */
class HttpClientFactory {

	private static final int TIMEOUT = 30000;

	/** 应答重定向时, 把新地址的文件名告诉 listener */
	static DefaultHttpClient create(Context context, final DownloadListener listener) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		client.setRedirectStrategy(new DefaultRedirectStrategy() {
			@Override
			public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context)
					throws ProtocolException {
				// The parent resolves the Location header into a URI. Its path, together with the
				// redirect answer's Content-Disposition, names the file, so after several hops the
				// listener holds the last hop's name.
				URI uri = super.getLocationURI(request, response, context);
				if (listener != null) {
					listener.setFileName(HttpFileNameParser.parse(response, uri.getPath()));
				}
				return uri;
			}
		});
		return client;
	}

}
