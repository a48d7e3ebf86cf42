/*
 * Reads values back in the order they were written, big-endian like DataOutputStream; reading past
 * the end throws BufferUnderflowException.
 */
package com.tencent.turing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 读取ByteOutput写出的二进制数据
 */
public final class ByteInput {

	private final ByteBuffer buffer;

	public ByteInput(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	public int readInt() {
		return buffer.getInt();
	}

	public long readLong() {
		return buffer.getLong();
	}

	public float readFloat() {
		return buffer.getFloat();
	}

	public byte[] readBytes() {
		int len = buffer.getInt();
		// A negative length is the null marker, so the -1 written for null bytes reads back as
		// null.
		if (len < 0) {
			return null;
		}
		byte[] data = new byte[len];
		buffer.get(data);
		return data;
	}

	public String readString() {
		byte[] data = readBytes();
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
