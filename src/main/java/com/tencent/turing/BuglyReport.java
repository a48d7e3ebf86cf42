/*
 * Plain mutable fields with no checks; callers set data and keys directly.
 */
package com.tencent.turing;

import java.util.List;

/**
 * 一批闪退样本：加密后的数据和对应的本地文件
 */
public final class BuglyReport {

	public byte[] data;

	public List<String> keys;
}
