/*
 * Upload payload of header fields, key/value features, a statistics string and raw crash bytes,
 * serialized in one fixed order. features is written with a count prefix where -1 means null, so a
 * null list and an empty list stay distinct through a round trip.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * 上报请求：头信息、特征、统计和闪退数据
 */
public final class TuringRequest extends Response {

	public int usage;

	public String appId;

	public String appVersion;

	public int sensorMask;

	public ArrayList<RequestFeature> features;

	public String statistics;

	public byte[] crashData;

	/**
	 * Linear scan returning the first feature with this key; null when absent or when there is no
	 * list.
	 */
	public String getFeature(String key) {
		if (features != null) {
			for (RequestFeature feature : features) {
				// key must be non-null; a feature whose own key is null never matches.
				if (key.equals(feature.key)) {
					return feature.value;
				}
			}
		}
		return null;
	}

	@Override
	public void writeTo(ByteOutput out) {
		out.writeInt(usage);
		out.writeString(appId);
		out.writeString(appVersion);
		out.writeInt(sensorMask);
		// E.g. two features write 2 followed by four strings; a null list writes -1 and nothing
		// more.
		out.writeInt(features == null ? -1 : features.size());
		if (features != null) {
			for (RequestFeature feature : features) {
				out.writeString(feature.key);
				out.writeString(feature.value);
			}
		}
		out.writeString(statistics);
		out.writeBytes(crashData);
	}

	@Override
	public void readFrom(ByteInput in) {
		usage = in.readInt();
		appId = in.readString();
		appVersion = in.readString();
		sensorMask = in.readInt();
		int size = in.readInt();
		// A negative count restores null and skips the loop.
		features = size < 0 ? null : new ArrayList<RequestFeature>();
		for (int i = 0; i < size; i++) {
			RequestFeature feature = new RequestFeature();
			feature.key = in.readString();
			feature.value = in.readString();
			features.add(feature);
		}
		statistics = in.readString();
		crashData = in.readBytes();
	}
}
