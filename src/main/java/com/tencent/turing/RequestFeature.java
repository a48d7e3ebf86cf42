/*
 * One key/value pair in a TuringRequest's feature list, serialized as two strings.
 */
package com.tencent.turing;

public final class RequestFeature {

	public String key;

	public String value;
}
