/*
 * Bridges calls from the Hippy JavaScript side to native code. Each method is registered under its
 * exported name and does one of three things: it forwards JS-supplied strings to the listener from
 * NBLoader.getINBListener(), writes them to TLog, or resolves a Promise with a native value (the
 * parameter string from ParamManager or DeviceUtils.verName). The module keeps no state of its
 * own, and every call is independent.
 */
package com.tencent.up.nb.modules;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.DeviceUtils;
import com.tencent.up.nb.common.TLog;

@HippyNativeModule(name = "JsCommonModule")
public class JsCommonModule extends HippyNativeModuleBase {

	static final String CLASSNAME = "JsCommonModule";

	public JsCommonModule(HippyEngineContext context) {
		super(context);
	}

	//上报数据
	@HippyMethod(name = "reportLog")
	public void reportLog(HippyMap hippyMap) {
		// A null map from JS is ignored, so nothing is reported.
		if (hippyMap != null) {
			String certificate = hippyMap.getString("certificate");
			String event = hippyMap.getString("event");
			NBLoader.getINBListener().reportEventLog(certificate, event);
		}
	}

	@HippyMethod(name = "getParameters")
	public void getParameters(Promise promise) {
		if (promise != null) {
			// The whole parameter string travels to JS under the single key "parameters", not as
			// separate map entries.
			HippyMap hippyMap = new HippyMap();
			String parameters = ParamManager.getAllParam();
			hippyMap.pushString("parameters", parameters);
			if (promise != null) {
				promise.resolve(hippyMap);
			}
			TLog.d("getParameters","getParameters = " + hippyMap.toString());
		}
	}

	@HippyMethod(name = "getNativeVersion")
	public void getNativeVersion(Promise promise) {
		if (promise != null) {
			String nativeVersion = DeviceUtils.verName;
			promise.resolve(nativeVersion);
		}
	}

	@HippyMethod(name = "log")
	public void log(HippyMap hippyMap) {
		String msg = hippyMap.getString("msg");
		TLog.d("Weblog", msg);
	}

	@HippyMethod(name = "callNativeAction")
	public void callNativeAction(String parmms) {
		TLog.d("callNativeAction", parmms);
		// The raw string is passed on unparsed, in whatever format the listener expects.
		NBLoader.getINBListener().callNativeAction(parmms);
	}

}
