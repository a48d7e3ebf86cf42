/*
 * Collects big-endian numbers and length-prefixed byte arrays in memory; toByteArray returns a
 * copy of everything written so far.
 */
package com.tencent.turing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 写二进制数据：定长数字，变长数据前写长度（-1代表null）
 */
public final class ByteOutput {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	private final DataOutputStream out = new DataOutputStream(bytes);

	public void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			// Writes to a ByteArrayOutputStream do not throw IOException, so the checked exception
			// is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public void writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void writeFloat(float v) {
		try {
			out.writeFloat(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void writeBytes(byte[] data) {
		if (data == null) {
			writeInt(-1);
			return;
		}
		writeInt(data.length);
		// Raw bytes go directly to the array stream. DataOutputStream keeps no buffer of its own,
		// so they still land after the length. For example, writeString("ab") adds six bytes: the
		// length 2, then two characters.
		bytes.write(data, 0, data.length);
	}

	public void writeString(String s) {
		writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
