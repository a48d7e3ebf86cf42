/*
 * One crash record written and read in the fixed order time, type, message, trace, thread,
 * version. StorageManager.saveSample stores its bytes in a file named by the crash code, and
 * FileDecoder reads such a file back.
 */
package com.tencent.turing;

/**
 * 一条闪退记录
 */
public final class SampleData extends Response {

	public long time;

	public String type;

	public String message;

	public String trace;

	public String thread;

	public String version;

	@Override
	public void writeTo(ByteOutput out) {
		out.writeLong(time);
		out.writeString(type);
		out.writeString(message);
		out.writeString(trace);
		out.writeString(thread);
		out.writeString(version);
	}

	@Override
	public void readFrom(ByteInput in) {
		time = in.readLong();
		type = in.readString();
		message = in.readString();
		trace = in.readString();
		thread = in.readString();
		version = in.readString();
	}
}
