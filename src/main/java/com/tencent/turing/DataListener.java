/*
 * Callbacks that gesture handlers use to pass finished gestures on: single-finger point lists via
 * sendDataList, multi-finger ones via sendData.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.StartConfig;

import java.util.List;

public interface DataListener {

	StartConfig.Builder getStartConfig();

	void sendDataList(List<ResultItem> listData);

	void sendData(DataItem result);

	void onMasterData(int type, TuringRequest result);
}
