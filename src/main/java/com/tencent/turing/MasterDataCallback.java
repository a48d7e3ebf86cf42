/*
 * Callback form of MasterCallback that receives a result code with a request.
 */
package com.tencent.turing;

public interface MasterDataCallback extends MasterCallback {

	/**
	 * @param code 0 with a request means data
	 */
	void onMasterDataCallBack(int code, TuringRequest request);
}
