/*
 * Reply to an identify request, written and read field by field in one fixed order; readFrom must
 * consume exactly what writeTo produced, so a new field goes at the same position in both.
 */
package com.tencent.turing;

/**
 * 识别回包
 */
public final class IdentifyResponse extends Response {

	public int code;

	public String identifyId;

	public float confidence;

	public String extra;

	@Override
	public void writeTo(ByteOutput out) {
		out.writeInt(code);
		out.writeString(identifyId);
		out.writeFloat(confidence);
		out.writeString(extra);
	}

	@Override
	public void readFrom(ByteInput in) {
		code = in.readInt();
		identifyId = in.readString();
		confidence = in.readFloat();
		extra = in.readString();
	}
}
