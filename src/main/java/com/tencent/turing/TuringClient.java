/*
 * Sends one serialized Response by HTTP POST and decodes the reply into the caller's response
 * object, reporting the outcome once through ISharksCallBack. setup must run before any request,
 * since it sets the base address.
 */
package com.tencent.turing;

import android.content.Context;
import android.util.Log;

import com.tencent.turingsmi.sdk.ISharksCallBack;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 采集服务器的HTTP客户端：POST {地址}/{serviceId}，回包为 回包命令号、返回码、回包体。
 * 地址取系统属性 turing.test.server（测试服）或 turing.server，默认本机。
 */
public final class TuringClient {

	static final String DEFAULT_URL = "http://127.0.0.1:8080";

	private String baseUrl;

	public void setup(Context context, int bizId) {
		// bizId 0 reads the test-server property, any other value the normal one; both fall back
		// to the local default address.
		baseUrl = System.getProperty(bizId == 0 ? "turing.test.server" : "turing.server", DEFAULT_URL);
	}

	public void request(int serviceId, int cmdId, Response request, Response response, ISharksCallBack callBack) {
		send(serviceId, cmdId, request, response, callBack);
	}

	/**
	 * 同步发送，在调用者的线程上回调一次
	 */
	public void send(int serviceId, int cmdId, Response request, Response response, ISharksCallBack callBack) {
		// Values reported when the request fails before any reply: errCode -1, reply null.
		int errCode = -1;
		int replyCmdId = 0;
		int sharkRetCode = -1;
		Response reply = null;
		try {
			// E.g. serviceId 3 posts to the base address plus "/3".
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/" + serviceId).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request.toByteArray());
			}
			// Any status other than 200 becomes the error code itself, e.g. 404.
			errCode = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? 0 : conn.getResponseCode();
			if (errCode == 0) {
				ByteInput in = new ByteInput(TuringUtil.readAll(conn.getInputStream()));
				// The reply body starts with two ints, the reply command id and the return code,
				// followed by the response fields.
				replyCmdId = in.readInt();
				sharkRetCode = in.readInt();
				response.readFrom(in);
				reply = response;
			}
			conn.disconnect();
		} catch (Exception e) {
			// Network and decoding failures alike are logged and fall through to the callback. If
			// decoding fails after a 200, errCode is already 0 while reply is null, so callers
			// must check reply too.
			Log.w("TuringSMI", "[method: send ] " + e);
		}
		if (callBack != null) {
			// serviceRetCode is always reported as 0.
			callBack.onFinish(errCode, replyCmdId, sharkRetCode, 0, reply);
		}
	}
}
