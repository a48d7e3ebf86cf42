/*
 * Turns a caught throwable into an encrypted upload. The trace text is built first and is dropped
 * unless the SDK's own package appears in it. The trace then yields a storage code and, together
 * with the throwable, fills a SampleData. Lists of samples are packed with ByteOutput and sealed
 * with AES. The two builders only collect values for these steps through chained setters.
 */
package com.tencent.turing;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 闪退记录的提取、编码和加密
 */
public final class CrashHelper {

	public static final class CrashInfoBuilder {

		String trace;

		String thread;

		String version;

		public static CrashInfoBuilder create() {
			return new CrashInfoBuilder();
		}

		public CrashInfoBuilder withTrace(String trace) {
			this.trace = trace;
			return this;
		}

		public CrashInfoBuilder withThread(String thread) {
			this.thread = thread;
			return this;
		}

		public CrashInfoBuilder withVersion(String version) {
			this.version = version;
			return this;
		}
	}

	public static final class CryptoBuilder {

		String pack;

		String key;

		String version;

		String type;

		public static CryptoBuilder create() {
			return new CryptoBuilder();
		}

		public CryptoBuilder withPackage(String pack) {
			this.pack = pack;
			return this;
		}

		public CryptoBuilder withKey(String key) {
			this.key = key;
			return this;
		}

		public CryptoBuilder withVersion(String version) {
			this.version = version;
			return this;
		}

		public CryptoBuilder withType(String type) {
			this.type = type;
			return this;
		}
	}

	/**
	 * 异常栈；没有一帧在包前缀下时返回null（不是SDK自己的错误）
	 */
	public static String getTrace(Throwable throwable, String packagePrefix) {
		// The first line is the throwable's toString, followed by every frame of it and of each
		// cause.
		StringBuilder builder = new StringBuilder(String.valueOf(throwable));
		boolean own = false;
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			for (StackTraceElement element : t.getStackTrace()) {
				// A single matching frame anywhere in the chain keeps the trace.
				own |= element.getClassName().startsWith(packagePrefix);
				builder.append("\n\tat ").append(element);
			}
		}
		return own ? builder.toString() : null;
	}

	/**
	 * 由异常栈得出的存储码，-1代表不保存
	 */
	public static int getCrashCode(String trace) {
		// The mask clears the sign bit, so codes run from 0 to Integer.MAX_VALUE and never equal
		// -1; for example, a hash of -5 becomes 2147483643.
		return trace == null ? -1 : trace.hashCode() & 0x7fffffff;
	}

	public SampleData buildCrashSample(Context context, Throwable throwable, CrashInfoBuilder info) {
		SampleData sample = new SampleData();
		sample.time = System.currentTimeMillis();
		sample.type = throwable.getClass().getName();
		sample.message = throwable.getMessage();
		sample.trace = info.trace;
		sample.thread = info.thread;
		sample.version = info.version;
		return sample;
	}

	public static byte[] encodeSamples(List<SampleData> samples) {
		ByteOutput out = new ByteOutput();
		// The count comes first, then each sample as a length-prefixed block, so ByteInput reads
		// readInt followed by that many readBytes calls.
		out.writeInt(samples.size());
		for (SampleData sample : samples) {
			out.writeBytes(sample.toByteArray());
		}
		return out.toByteArray();
	}

	/**
	 * AES/CBC，密钥取密钥文本的SHA-256前16字节，输出为IV + 密文
	 */
	public static byte[] encrypt(CryptoBuilder crypto, byte[] data) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV for each call makes equal input encrypt to different bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(crypto.key), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			// PKCS5 padding rounds the body up to whole 16-byte blocks; for example, 20 bytes of
			// data give a 32-byte body and 48 bytes in total.
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (Exception e) {
			// Any failure, such as a null key, returns null.
			return null;
		}
	}

	static SecretKeySpec secretKey(String keyText) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		// Sixteen bytes of the digest give an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
