/*
 * Shared limits, timeouts, file settings and server endpoints of the transceiver tool. The four
 * RELEASE URL fields are derived together from one base URL in the static block, so they are set
 * before any other code can read them.
 */
package com.tencent.gcloud.transceivertool.constant;

public class ConfigConsts {
    public static final String LOG_TAG = "TransceiverTool";

    /**
     * A task runs at most this many times; HostProbeTask discards it on the next call.
     */
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final int MAX_TASK_NUM = 10;
    /**
     * Timeouts in milliseconds. MAX_HTTPSTIME also bounds the connect and read of ReportBase's
     * upload.
     */
    public static final int MAX_HTTPSTIME = 10000;
    public static final int MAX_HTTPTIME = 5000;
    public static final long MAX_SLEEPTIME = 1000;
    public static final int MAX_SOCKTIME = 3000;
    public static final int MAX_RANGE_SIZE = 1024;
    public static final int MIN_OSVERSON = 21;
    /**
     * Ten minutes in milliseconds, 600000; init compares it with the time since the last cloud
     * query.
     */
    public static final long QUERY_INTERVAL = 10 * 60 * 1000;

    public static final String DEBUG_LOG_FILE = "transceiver_debug.log";
    public static final String SDK_OPEN_LOG = "SDK_OPEN_LOG";
    public static final String SDK_CLOSE_LOG = "SDK_CLOSE_LOG";

    public static final String COS_DEFAULT_BUCKET = "tdm-log";
    public static final int FILE_DEFAUT_MAXNUM = 5;
    public static final int FILE_DEFAUT_MAXSIZE = 10 * 1024 * 1024;
    public static final long FILE_COMPRESS_MAXSIZE = 10 * 1024 * 1024;

    /**
     * Default and upper bound for the ping count and the socket probe times. Values outside 1..10
     * fall back to 4.
     */
    public static final int PROBE_DEFAULT_TIMES = 4;
    public static final int PROBE_MAX_TIMES = 10;
    public static final int TRACERT_MAX_HOP = 30;
    /**
     * Per-hop timeout in milliseconds for TracertTask's isReachable.
     */
    public static final int TRACERT_HOP_TIME = 1000;

    // UDP connect only (no packet is sent): a route to these tells which IP families work.
    public static String PROBE_HOST_V4 = "127.0.0.1";
    public static String PROBE_HOST_V6 = "::1";
    public static final int PROBE_UDP_PORT = 53;

    // Cloud server base URL: system property transceiver.base.url or setBaseUrl, loopback by default.
    public static String RELEASE_CLOUDCONFIG_URL;
    public static String RELEASE_LDNS_HOST_URL;
    public static String RELEASE_V6IP_HOST_URL;
    public static String RELEASE_REPORT_URL;

    static {
        setBaseUrl(System.getProperty("transceiver.base.url", "http://127.0.0.1:8080"));
    }

    public static void setBaseUrl(String baseUrl) {
        RELEASE_CLOUDCONFIG_URL = baseUrl + "/cloudconfig";
        RELEASE_LDNS_HOST_URL = baseUrl + "/ldns";
        RELEASE_V6IP_HOST_URL = baseUrl + "/v6ip";
        RELEASE_REPORT_URL = baseUrl + "/report";
    }
}
