// Replacement of the data-collection server: stores the samples it receives and answers identify requests; loopback, port chosen at start.
package com.tencent.turing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.turingsmi.sdk.DataUsageType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public final class CollectionServer {

	private HttpServer server;

	private final List<TuringRequest> requests = new ArrayList<TuringRequest>();

	private final List<SampleData> crashRecords = new ArrayList<SampleData>();

	private final Map<String, List<float[]>> trained = new HashMap<String, List<float[]>>();

	public static void main(String[] args) throws IOException {
		System.out.println(new CollectionServer().start());
	}

	/**
	 * @return the base URL, for TuringClient's turing.test.server / turing.server setting
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<TuringRequest> getRequests() {
		return new ArrayList<TuringRequest>(requests);
	}

	public synchronized List<SampleData> getCrashRecords() {
		return new ArrayList<SampleData>(crashRecords);
	}

	/**
	 * POST /{cmdId}, body a TuringRequest; reply: cmdId + 10000, return code 0, IdentifyResponse.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = 200;
		try {
			int cmdId = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			TuringRequest request = new TuringRequest();
			request.readFrom(new ByteInput(TuringUtil.readAll(exchange.getRequestBody())));
			ByteOutput out = new ByteOutput();
			out.writeInt(cmdId + 10000);
			out.writeInt(0);
			accept(request).writeTo(out);
			reply = out.toByteArray();
		} catch (Exception e) {
			status = 400;
			reply = new byte[0];
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(reply);
		}
	}

	private synchronized IdentifyResponse accept(TuringRequest request) throws Exception {
		requests.add(request);
		if (request.crashData != null) {
			crashRecords.addAll(decryptCrash(request));
		}
		IdentifyResponse response = new IdentifyResponse();
		String uid = request.getFeature("uid");
		float[] vector = vector(request.getFeature("touch"));
		if (uid == null || vector == null) {
			return response;
		}
		List<float[]> samples = trained.get(uid);
		if (samples == null) {
			samples = new ArrayList<float[]>();
			trained.put(uid, samples);
		}
		DataUsageType usage = DataUsageType.values()[request.usage];
		if (usage != DataUsageType.DATA_USAGE_TYPE_TRAIN) {
			if (samples.isEmpty()) {
				response.code = 1;
			} else {
				float best = 0;
				for (float[] sample : samples) {
					float sum = 0;
					for (int i = 0; i < vector.length; i++) {
						sum += (vector[i] - sample[i]) * (vector[i] - sample[i]);
					}
					best = Math.max(best, 1f / (1f + (float) Math.sqrt(sum)));
				}
				response.confidence = best;
				response.identifyId = best >= 0.5f ? uid : "";
			}
		}
		if (usage != DataUsageType.DATA_USAGE_TYPE_IDENTIFY) {
			samples.add(vector);
		}
		response.extra = String.valueOf(samples.size());
		return response;
	}

	/**
	 * Gesture shape: duration (s), path length, net dx, net dy (per 1000 px) and mean pressure.
	 */
	private static float[] vector(String touch) {
		if (touch == null || touch.isEmpty()) {
			return null;
		}
		String[] points = touch.split(";");
		float[] first = parse(points[0]);
		float[] last = parse(points[points.length - 1]);
		float path = 0;
		float pressure = 0;
		float[] prev = first;
		for (String point : points) {
			float[] p = parse(point);
			path += (float) Math.hypot(p[1] - prev[1], p[2] - prev[2]);
			pressure += p[3];
			prev = p;
		}
		return new float[] {last[4] / 1000f, path / 1000f, (last[1] - first[1]) / 1000f,
				(last[2] - first[2]) / 1000f, pressure / points.length};
	}

	private static float[] parse(String point) {
		String[] parts = point.split(",");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Float.parseFloat(parts[i]);
		}
		return values;
	}

	private static List<SampleData> decryptCrash(TuringRequest request) throws Exception {
		String keyText = "V_301076_FFA815DC68EDD1EE_3_" + request.appVersion + "_" + request.appId;
		byte[] data = request.crashData;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, CrashHelper.secretKey(keyText), new IvParameterSpec(Arrays.copyOf(data, 16)));
		ByteInput in = new ByteInput(cipher.doFinal(data, 16, data.length - 16));
		List<SampleData> samples = new ArrayList<SampleData>();
		for (int n = in.readInt(); n > 0; n--) {
			SampleData sample = new SampleData();
			sample.readFrom(new ByteInput(in.readBytes()));
			samples.add(sample);
		}
		return samples;
	}
}
