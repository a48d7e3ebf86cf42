/*
 * Base for types serialized through ByteOutput and ByteInput; toByteArray runs writeTo into a
 * fresh buffer, and readFrom must read fields in the same order.
 */
package com.tencent.turing;

/**
 * 可序列化的请求/回包
 */
public abstract class Response {

	public abstract void writeTo(ByteOutput out);

	public abstract void readFrom(ByteInput in);

	public final byte[] toByteArray() {
		ByteOutput out = new ByteOutput();
		writeTo(out);
		return out.toByteArray();
	}
}
