/*
 * Names a download file from the Content-Disposition header, falling back to the url's last path
 * segment.
 */
package net.youmi.toolkit.android;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 下载文件的显示名称
 */
class HttpFileNameParser {

	/** Content-Disposition 里的 filename, 没有时取地址的最后一段 */
	static String parse(HttpResponse response, String url) {
		try {
			Header header = response.getFirstHeader("Content-Disposition");
			if (header != null) {
				String value = header.getValue();
				int index = value.toLowerCase().indexOf("filename=");
				if (index > -1) {
					// Takes the text after filename= up to the next semicolon and drops the
					// quotes. For example, attachment; filename="ad.apk"; size=1 gives ad.apk. Any
					// failure falls through to the url.
					String name = value.substring(index + "filename=".length()).split(";")[0].replace("\"", "").trim();
					if (name.length() > 0) {
						return name;
					}
				}
			}
		} catch (Throwable ignored) {}
		if (url == null) {
			return null;
		}
		// Query and fragment are cut first. A url ending in / leaves an empty segment and so gives
		// null.
		String path = url.split("[?#]")[0];
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : null;
	}

}
