/*
 * Reads back a saved file's raw bytes, using key as its path; null when unreadable.
 */
package com.tencent.turing;

/**
 * 读回本地保存的闪退样本
 */
public final class FileDecoder {

	public static byte[] decode(String key) {
		return TuringUtil.readFile(key);
	}
}
