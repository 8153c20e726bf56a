package net.youmi.toolkit.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 推送相关操作辅助类
 * 
 *
 */
public class PushCommand {
	private static int socketTimeout = 10000;// 设置等待数据超时时间10秒钟
	  private static  int connectTimeout = 10000;// 设置连接超时10秒钟
	private Context context;
	private HttpGet request;
	String action;
	private HttpClient client;
	PushCommand(Context context,String action) {
		this.context = context;
		this.action=action;
		BasicHttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
		
        // 设置连接超时和 Socket 超时
		client = new DefaultHttpClient(httpParameters);
	}

	/**
	 * 处理网络访问并返回相应数据
	 * 
	 * @param client
	 *            网络对象
	 * @param request
	 *            Get 请求对象
	 * @return 服务器返回的 JSON 对象，失败时为 null
	 */
	private JSONObject execute(HttpClient client, HttpGet request) {
		String result = "";
		// 处理请求
		try {
			HttpResponse httpResponse = client.execute(request);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent(), "UTF-8"), 8192);
			result = br.readLine();
		} catch (Throwable e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		// 处理结果
		LogHelper.debug("action:"+action+" result:" + result);
		JSONObject returnedObject = null;
		try {
			JSONTokener jsonTokener = new JSONTokener(result);
			returnedObject = new JSONObject(jsonTokener);

		} catch (Throwable e) {
		}

		return returnedObject;
	}

	/**
	 * 准备注册，生成 reg Get 请求对象
	 */
	void prepareReg() {

		LogHelper.debug("prepareinitGet");
		
		// 预定义buffer
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("00000");
		stringBuffer.append(3);
		
		stringBuffer.append(YoumiToolkit.getAppId(context).substring(0, 1)+CryptoUtil.encode(YoumiToolkit.getAppId(context).substring(1)));
		
		String random = RandomUtil.randomString(4);

		stringBuffer.append(random);

		// 预定义 apiData
		StringBuffer apiData = new StringBuffer();

		apiData.append("33").append("&");

		apiData.append(1).append("&");

		float f = Float.valueOf("1.0");
		int i = (int) (f * 100);
		// #|appversion 取值为：100（程序接口版本号 X/100）
		apiData.append(	 i).append("&");

		// #|appname 应用名称
		apiData.append(
				context.getApplicationInfo().loadLabel(
						context.getPackageManager()).toString()).append("&");
		// #|mnc |当前手机所使用的运营商
		apiData.append(YoumiToolkit.getMnc(context))
				.append("&");
		
		apiData.append(YoumiToolkit.getChannelId(context)).append("&");
		
		// #|md5icon|图标进行 MD5 校验,取字符串值
		apiData.append(YoumiToolkit.getIconMd5(context)).append("&");
		// #|iconsize| 文件大小,单位字节
		apiData.append(0).append("&");
		// #|regtime|注册时间,单位秒
		apiData.append((System.currentTimeMillis() / 1000L)).append("&");
		// #|exception|崩溃时间,单位秒
		apiData.append(0).append("&");
		// #|cellid
		apiData.append(DeviceInfo.getCellId(context)).append("&");
		// #|lac
		apiData.append(DeviceInfo.getLac(context)).append("&");
		// #| ax 系统参数 普通系统参数1|系统参数1
		apiData.append(DeviceInfo.getDevice()).append("&");
		// #| ay 系统参数普通系统参数2|系统参数2
		apiData.append(DeviceInfo.getBoard()).append("&");
		// #| az 系统参数普通系统参数3|系统参数3
		apiData.append(DeviceInfo.getBrand()).append("&");
		// #| aepx 系统参数屏幕宽度（小） |系统参数
		apiData.append(DeviceInfo.getScreenWidth((Activity) context)).append("&");
		// #| aepy 系统参数屏幕高度（小）|系统参数
		apiData.append(DeviceInfo.getScreenHeight((Activity) context)).append("&");

		// #| ayx 系统参数联网的sbssid|系统参数
		apiData.append(DeviceInfo.getBssid(context)).append("&");
		// #| ayy 系统参数联网的macid|系统参数
		apiData.append(DeviceInfo.getMacAddress(context)).append("&");
		// #| wssd 系统参数连接的网络名字|系统参数
		apiData.append(DeviceInfo.getSsid(context)).append("&");
		// #|macid 系统参数 android 的id|系统参数
		apiData.append(DeviceInfo.getAndroidId(context)).append("&");
		// #|COUNTRY 系统参数用户区域设置的国家/地区 的
		apiData.append(DeviceInfo.getCountry()).append("&");
		apiData.append(DeviceInfo.getDeviceId(context)).append("&");
		apiData.append(DeviceInfo.getSubscriberId(context)).append("&");
		apiData.append(DeviceInfo.getNetworkTypeName(context)).append("&");
		apiData.append(DeviceInfo.getNetworkOperatorName(context)).append("&");
		apiData.append(DeviceInfo.getApn(context)).append("&");
		apiData.append(DeviceInfo.getLanguage()).append("&");
		apiData.append(DeviceInfo.getTimeZone(context)).append("&");
		apiData.append(DeviceInfo.getScreenDensity((Activity) context)).append("&");
		apiData.append(DeviceInfo.getSimSerial(context)).append("&");
		apiData.append(DeviceInfo.getSoftwareVersion(context)).append("&");
		apiData.append(DeviceInfo.getModelName()).append("&")
		.append(DeviceInfo.getOsVersion());

		LogHelper.debug("prepareinitGet secretData");
		// 获取字符串
		String secretData = apiData.toString();

		// 获取密钥
		String secretKey = Md5Helper.md5(""
				+ YoumiToolkit.getAppSecret(context)
				+ random);

		// 添加 apiData
		try {
			stringBuffer.append(CryptoUtil.encrypt(secretData.getBytes("UTF-8"),
					secretKey));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		String url = "http://push.example/v1/reg"+"?s="+stringBuffer.toString();
		
		LogHelper.debug(url);
		
		request = new HttpGet(url);
	}
	public JSONObject perform(){
		if (action.equals("reg")) {
			prepareReg();
		}else if (action.equals("poll")){
			preparePoll();
		}
		
		return execute(client, request);
	}
	public JSONObject perform(String dataToken){
		if(action.equals("unreg")){
			prepareUnreg(dataToken);
		}
		return execute(client, request);
	}
	
	public JSONObject perform(String dataToken,int type){
		if(action.equals("")){
			preparePushClk(dataToken, type);
		}
		return execute(client, request);
	}
	/**
	 * 准备poll，生成 poll Get 请求对象
	 */
	protected void preparePoll() {
		
		// 预定义buffer
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("00000");
		stringBuffer.append(3);
		stringBuffer.append(YoumiToolkit.getAppId(context).substring(0, 1)+CryptoUtil.encode(YoumiToolkit.getAppId(context).substring(1)));
		//#接口随机数
		SharedPreferences info = context.getSharedPreferences("TOOLKIT_App_Preference", 0);
		String random = info.getString("", RandomUtil.randomString(4));

		stringBuffer.append(random);
		// 预定义 apiData
		StringBuffer apiData = new StringBuffer();

		apiData.append("12").append("&");

		apiData.append(1).append("&");

		float f = Float.valueOf("1.0");
		int i = (int) (f * 100);
		// #|appversion 取值为：100（程序接口版本号 X/100）
		apiData.append(	 i).append("&");
		
		apiData.append(	 0).append("&");

		apiData.append((System.currentTimeMillis() / 1000L)).append("&");
		apiData.append(DeviceInfo.getDeviceId(context)).append("&");
		apiData.append(DeviceInfo.getSubscriberId(context)).append("&");
		apiData.append(DeviceInfo.getNetworkTypeName(context)).append("&");
		apiData.append(DeviceInfo.getNetworkOperatorName(context)).append("&");
		apiData.append(DeviceInfo.getApn(context)).append("&");
		apiData.append(DeviceInfo.getLanguage()).append("&");
		apiData.append(DeviceInfo.getTimeZone(context));
		

		// 获取字符串
		String secretData =apiData.toString();

		// 获取密钥
		String secretKey = Md5Helper.md5(""
				+ YoumiToolkit.getAppSecret(context)
				+ random);

		// 添加 apiData
		try {
			stringBuffer.append(CryptoUtil.encrypt(secretData.getBytes("UTF-8"),
					secretKey));
		} catch (Exception e) {
		}
		String url = "http://push.example/v1/poll"+"?s="+stringBuffer.toString();
		
		LogHelper.debug(url);
		
		request = new HttpGet(url);
	}

	/**
	 * 准备push click，生成 push click Get 请求对象
	 */
	protected void preparePushClk(String pushapitoken,int type) {
		// 预定义buffer
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("00000");
		stringBuffer.append(3);
		stringBuffer.append(YoumiToolkit.getAppId(context).substring(0, 1)+CryptoUtil.encode(YoumiToolkit.getAppId(context).substring(1)));
		//#接口随机数
		String random = RandomUtil.randomString(4);

		stringBuffer.append(random);
		// 预定义 apiData
		StringBuffer apiData = new StringBuffer();

		apiData.append("13").append("&");

		apiData.append(1).append("&");

		float f = Float.valueOf("1.0");
		int i = (int) (f * 100);
		// #|appversion 取值为：100（程序接口版本号 X/100）
		apiData.append(	 i).append("&");
		
		apiData.append(	 0).append("&");

		apiData.append((System.currentTimeMillis() / 1000L)).append("&");
		apiData.append(DeviceInfo.getDeviceId(context)).append("&");
		apiData.append(DeviceInfo.getSubscriberId(context)).append("&");
		apiData.append(DeviceInfo.getNetworkTypeName(context)).append("&");
		apiData.append(DeviceInfo.getNetworkOperatorName(context)).append("&");
		apiData.append(DeviceInfo.getApn(context)).append("&");
		apiData.append(DeviceInfo.getLanguage()).append("&");
		apiData.append(type);
		
	

		// 获取字符串
		String secretData =apiData.toString();

		// 获取密钥
		String secretKey = Md5Helper.md5(""
				+ YoumiToolkit.getAppSecret(context)
				+ random);

		// 添加 apiData
		try {
			stringBuffer.append(CryptoUtil.encrypt(secretData.getBytes("UTF-8"),
					secretKey));
		} catch (Throwable e) {
		}
		String url = "http://push.example/v1/clk"+"?s="+stringBuffer.toString()+","+pushapitoken;
		
		LogHelper.debug(url);
		
		request = new HttpGet(url);
	}
	/**
	 * 准备unreg，生成 unreg Get 请求对象
	 * 
	 * @param dataToken 设备token
	 */
	protected void prepareUnreg(String dataToken) {
		// 预定义buffer
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("00000");
		stringBuffer.append(3);
		stringBuffer.append(YoumiToolkit.getAppId(context).substring(0, 1)+CryptoUtil.encode(YoumiToolkit.getAppId(context).substring(1)));
		//#接口随机数
		String random = RandomUtil.randomString(4);

		stringBuffer.append(random);
		// 预定义 apiData
		StringBuffer apiData = new StringBuffer();

		apiData.append("15").append("&");

		apiData.append(1).append("&");

		float f = Float.valueOf("1.0");
		int i = (int) (f * 100);
		// #|appversion 取值为：100（程序接口版本号 X/100）
		apiData.append(	 i).append("&");
		
		apiData
		.append("").append("&")
		.append("").append("&")
		.append("").append("&");
		apiData.append(dataToken).append("&");
		apiData.append(0).append("&");
		apiData.append((System.currentTimeMillis() / 1000L)).append("&");
		apiData.append(DeviceInfo.getDeviceId(context)).append("&");
		apiData.append(DeviceInfo.getSubscriberId(context)).append("&");
		apiData.append(DeviceInfo.getNetworkTypeName(context)).append("&");
		apiData.append(DeviceInfo.getNetworkOperatorName(context)).append("&");
		apiData.append(DeviceInfo.getApn(context)).append("&");
		apiData.append(DeviceInfo.getLanguage());

		// 获取字符串
		String secretData =apiData.toString();

		// 获取密钥
		String secretKey = Md5Helper.md5(""
				+ YoumiToolkit.getAppSecret(context)
				+ random);

		// 添加 apiData
		try {
			stringBuffer.append(CryptoUtil.encrypt(secretData.getBytes("UTF-8"),
					secretKey));
		} catch (Exception e) {
		}
		String url = "http://push.example/v1/unreg"+"?s="+stringBuffer.toString();
		
		LogHelper.debug(url);
		
		request = new HttpGet(url);
	}
	
}
