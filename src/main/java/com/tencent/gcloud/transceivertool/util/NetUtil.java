/*
 * Probes the device's network. getNetworkState labels the current connection as none, Wi-Fi, a
 * mobile generation or generic mobile. getNetworkProtocol tests IPv4 and IPv6 reachability with
 * connected UDP sockets, and getIPByLocalDns resolves a host through the system resolver.
 * sendUDPClient and sendTCPClient time a connect and then repeated send-and-reply rounds; both
 * share generateBytesFromString to turn a hex payload after a seven-character marker into raw
 * bytes. Failures are logged and turned into placeholder results rather than thrown, and the only
 * shared value written is TransceiverManager's localIp6, set by getNetworkProtocol.
 */
package com.tencent.gcloud.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds no instance state; every public method is static and returns either a plain string label
 * or a list of strings.
 */
public class NetUtil {
    /**
     * Labels returned by getNetworkState; NETWORN_NONE is also the fallback for a null context, no
     * available active network, a mobile link that is not up, or any exception.
     */
    private static final String NETWORN_NONE = "NONE";
    private static final String NETWORN_WIFI = "WIFI";
    private static final String NETWORN_MOBILE = "MOBILE";
    private static final String NETWORN_2G = "2G";
    private static final String NETWORN_3G = "3G";
    private static final String NETWORN_4G = "4G";
    private static final String NETWORN_5G = "5G";

    /**
     * Labels returned by getNetworkProtocol, chosen from the summed probe flag.
     */
    private static final String INETNONE = "NONE";
    private static final String INET4 = "INET4";
    private static final String INET6 = "INET6";
    private static final String INET46 = "INET46";

    /**
     * Lower-cased device brands for which is5GConnected attempts its reflective 5G check; any
     * other brand makes it return false at once.
     */
    private static HashSet<String> brandList = new HashSet<String>() {{
        add("huawei");
        add("honor");
    }};

    /**
     * Subtype value treated as 5G both in getNetworkState's switch and in the reflective check; it
     * matches the platform's TelephonyManager.NETWORK_TYPE_NR.
     */
    private static final int NETWORK_TYPE_NR = 20;


    /**
     * 获取网络状态，wifi,mobile
     */
    public static String getNetworkState(Context context) {
        // Checks run in a fixed order: a missing context or unavailable active network gives NONE,
        // a connected or connecting Wi-Fi link wins next, then the brand-specific 5G check, then
        // the mobile subtype; any path that falls through, including a mobile link neither
        // connected nor connecting, returns this initial NONE.
        String str = NETWORN_NONE;

        if (null == context) {
            return NETWORN_NONE;
        }

        try {
            //获取网络连接管理者
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null == connectivityManager) {
                return str;
            }

            //获取网络信息对象
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (null == networkInfo || !networkInfo.isAvailable()) {
                return NETWORN_NONE;
            }
            //判断是否处于wifi连接状态
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is tested before mobile, so a device with both links up reports WIFI even when
            // a 5G cell is attached.
            if (null != wifiNetworkInfo) {
                NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                if (null != wifiState) {
                    if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                        return NETWORN_WIFI;
                    }
                }
            }


            // 在判断移动数据连接之前，先做一次特定机型的5g识别
            if (is5GConnected()) {
                return NETWORN_5G;
            }

            //判断是移动数据连接
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != mobileNetworkInfo) {
                NetworkInfo.State mobileState = mobileNetworkInfo.getState();
                String subtypeName = mobileNetworkInfo.getSubtypeName();
                if (null != mobileState) {
                    if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                        //根据subType进一步区分网络接口，来更加精准的区分网络
                        int networkType = networkInfo.getSubtype();
                        switch (networkType) {
                            case NETWORK_TYPE_NR:
                                return NETWORN_5G;
                            case TelephonyManager.NETWORK_TYPE_LTE: //4G
                                return NETWORN_4G;

                            case TelephonyManager.NETWORK_TYPE_CDMA://2G
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                return NETWORN_2G;

                            case TelephonyManager.NETWORK_TYPE_UMTS://3G
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                return NETWORN_3G;

                            // Unlisted subtypes fall back to the subtype name: a name such as
                            // "wcdma" matches and gives 3G, while an unrecognised name gives the
                            // generic MOBILE label; a null name throws here and the catch below
                            // turns it into NONE.
                            default: {
                                String subtypeNameUpperCase = subtypeName.toUpperCase();
                                if (subtypeNameUpperCase.equalsIgnoreCase("TD-SCDMA")
                                        || subtypeNameUpperCase.equalsIgnoreCase("WCDMA")
                                        || subtypeNameUpperCase.equalsIgnoreCase("CDMA2000")) {
                                    return NETWORN_3G;
                                } else {
                                    return NETWORN_MOBILE;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Failures from the system services are swallowed, and the method then returns NONE.
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 通过TelephonyManager判断是否是5g模式
     */
    private static boolean is5GConnected() {
        // Uses the application context held by TransceiverManager rather than the caller's
        // context, so it returns false while that context is unset.
        Context context = TransceiverManager.getInstance().getAppContext();
        if (null == context) {
            LogUtil.i(ConfigConsts.LOG_TAG, "[NetUtil.is5GConnected]context "
                    + "is null");
            return false;
        }
        // Only Android 10 (Q) and later are checked; earlier releases always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // 判断当前机型是否是目标机型
                String cellBrand = Build.BRAND.toLowerCase();
                if (!brandList.contains(cellBrand)) {
                    return false;
                }

                LogUtil.i(ConfigConsts.LOG_TAG,
                        String.format("[NetUtil.is5GConnected]%s begin to special 5g check", cellBrand));
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // 华为走这个逻辑
                ServiceState serviceState = telephonyManager.getServiceState();
                if (cellBrand.contains("huawei")
                        || cellBrand.contains("honor")) {
                    // getHwNetworkType is looked up by reflection on ServiceState; if it is
                    // absent, inaccessible or returns null, the resulting exception is caught
                    // below and the result is false.
                    Method hwOwnMethod = ServiceState.class.getMethod("getHwNetworkType");
                    hwOwnMethod.setAccessible(true);
                    Integer networkType = (Integer) hwOwnMethod.invoke(serviceState);
                    return networkType == NETWORK_TYPE_NR;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
            }
        }
        // 默认返回false
        return false;
    }

    /**
     * 获取网络类型（IPV4和IPV6）
     */
    public static String getNetworkProtocol() {
        // Each address family adds a distinct digit, so the sum identifies the combination: IPv4
        // alone gives 1, IPv6 alone 10, both 1 + 10 = 11, neither 0.
        int networkFlag = 0; // 0 不支持，1 IPV4，10 IPV6， 11 I4+I6
        DatagramSocket testSocket;

        // UDP方式测试IPV4
        testSocket = null;
        try {
            // Connecting a DatagramSocket sends no datagram, so this probe reflects whether the
            // local stack can address that family, not whether the probe host replied.
            testSocket = new DatagramSocket();
            SocketAddress serverAddress4 = new InetSocketAddress(ConfigConsts.PROBE_HOST_V4, ConfigConsts.PROBE_UDP_PORT);
            testSocket.connect(serverAddress4);
            if (testSocket.isConnected()) {
                networkFlag += 1;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getNetworkProtocol]\n" + e.toString());
        } finally {
            // Closed in finally so the socket is released whether connect succeeded or threw; the
            // IPv6 probe then reuses the variable after resetting it to null.
            if (null != testSocket) {
                testSocket.close();
            }
        }

        // UDP方式测试IPV6
        testSocket = null;
        try {
            testSocket = new DatagramSocket();
            SocketAddress serverAddress6 = new InetSocketAddress(ConfigConsts.PROBE_HOST_V6, ConfigConsts.PROBE_UDP_PORT);
            testSocket.connect(serverAddress6);
            if (testSocket.isConnected()) {
                networkFlag += 10;
                // The local socket address text has its slashes removed and is cut at the last
                // colon to drop the port, leaving the local IPv6 address; a text ending in
                // ":40000" loses that suffix.
                String localIp6 = testSocket.getLocalSocketAddress().toString().replace("/", "");
                int lastAdd = localIp6.lastIndexOf(":");
                if (lastAdd > 0) {
                    localIp6 = localIp6.substring(0, localIp6.lastIndexOf(":"));
                }
                // Publishes the local IPv6 address on the TransceiverManager singleton, but only
                // when the IPv6 connect succeeds; otherwise any earlier value is kept.
                TransceiverManager.getInstance().localIp6 = localIp6;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getNetworkProtocol]\n" + e.toString());
        } finally {
            if (null != testSocket) {
                testSocket.close();
            }
        }

        switch (networkFlag) {
            case 1:
                return INET4;
            case 10:
                return INET6;
            case 11:
                return INET46;
            default:
                return INETNONE;
        }
    }


    /**
     * 使用系统本地DNS解析
     */
    public static ArrayList<String> getIPByLocalDns(String url) {
        // Returns every address the system resolver gives for the host, as textual IPs in the
        // order returned; a failed lookup is logged and yields an empty list.
        ArrayList<String> result = new ArrayList<>();

        try {
            InetAddress[] dns2iplist = InetAddress.getAllByName(url);
            for (InetAddress item : dns2iplist) {
                result.add(item.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getLocalIP6]\n" + e.toString());
        }

        return result;
    }


    /**
     * UDP探测
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int probeTimes, String content) {
        // Result layout: element 0 is the setup time in milliseconds from socket creation through
        // connect, then one "send;receive" entry per probe round. For probeTimes 2 with one
        // timeout the list might read ["4", "0;12", "0;0"]; if setup fails it is just ["0"] and no
        // round runs.
        DatagramSocket udpSocket = null;
        DatagramPacket udpSendData;
        DatagramPacket udpReceiveData;

        ArrayList<String> result = new ArrayList<>();

        try {
            long timestampBegin = System.currentTimeMillis();
            udpSocket = new DatagramSocket();
            // The MAX_SOCKTIME timeout bounds every receive, so a lost reply ends that round with
            // SocketTimeoutException instead of blocking.
            udpSocket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
            SocketAddress serverAddress = new InetSocketAddress(ip, Integer.valueOf(port));

            byte[] contentBytes = content.getBytes();
            byte[] receiveBytes = new byte[1024];
            // A payload that starts with the seven-character marker and has more text after it is
            // sent as the bytes decoded from that hex text; otherwise the content's own bytes in
            // the default charset are sent.
            if (content.startsWith("*#9527#") && content.length() > "*#9527#".length()) {
                contentBytes = generateBytesFromString(content.substring(7));
            }
            // Malformed hex decodes to an empty array; this is only logged, and the rounds still
            // send a zero-length datagram.
            if(0==contentBytes.length){
                LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendUDPClient] contentBytes generate error");
            }
            udpSendData = new DatagramPacket(contentBytes,contentBytes.length);
            // Replies are read into one 1024-byte buffer reused across rounds; a longer datagram
            // is truncated to fit.
            udpReceiveData = new DatagramPacket(receiveBytes,receiveBytes.length);

            if(!udpSocket.isConnected()){
                udpSocket.connect(serverAddress);
            }
            result.add(String.format(("%d"), (System.currentTimeMillis() - timestampBegin)));
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendUDPClient] connect ERROR\n" + e.toString());
            // Both failure branches close the socket and return the single "0" entry, so a
            // one-element list marks a failed setup; a non-numeric port lands in the generic
            // branch.
            result.add(String.format(("%d"), 0));
            if (null != udpSocket) {
                udpSocket.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.add(String.format(("%d"), 0));
            if (null != udpSocket) {
                udpSocket.close();
            }
            return result;
        }

        // In each round the first number is the time spent in send and the second the wait for a
        // reply; a timeout or I/O error records "0;0" and the loop moves on to the next round.
        for (int i = 0; i < probeTimes; i++) {
            try {
                long timestampSend = System.currentTimeMillis();
                udpSocket.send(udpSendData);
                long timestampReceive = System.currentTimeMillis();
                udpSocket.receive(udpReceiveData);
                long timestampEnd = System.currentTimeMillis();
                result.add(String.format(("%d;%d"), (timestampReceive - timestampSend), (timestampEnd - timestampReceive)));
            } catch (SocketTimeoutException e) {
                result.add(String.format(("%d;%d"), 0, 0));
                LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendUDPClient]send/receive ERROR\n" + e.toString());
            } catch (IOException e) {
                result.add(String.format(("%d;%d"), 0, 0));
                LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendUDPClient]send/receive ERROR\n" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One socket serves all rounds and is closed only here.
        try {
            if (null != udpSocket) {
                udpSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * TCP counterpart of sendUDPClient with the same result layout: element 0 is the connect time
     * in milliseconds, or a lone "0" when the connect fails, followed by one "send;receive" entry
     * per round. MAX_SOCKTIME bounds both the connect and, as the socket timeout, each read.
     */
    public static ArrayList<String> sendTCPClient(String ip, String port, int probeTimes, String content) {
        Socket tcpSocket = null;
        ArrayList<String> result = new ArrayList<>();

        InputStream is = null;
        OutputStream os = null;

        try {
            long timestampBegin = System.currentTimeMillis();
            tcpSocket = new Socket();
            tcpSocket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
            SocketAddress serverAddress = new InetSocketAddress(ip, Integer.valueOf(port));
            if (!tcpSocket.isConnected()) {
                tcpSocket.connect(serverAddress, ConfigConsts.MAX_SOCKTIME);
            }
            result.add(String.format(("%d"), (System.currentTimeMillis() - timestampBegin)));
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendTCPClient]connect ERROR\n" + e.toString());
            result.add(String.format(("%d"), 0));
            try {
                if (null != tcpSocket) {
                    tcpSocket.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            return result;
        }

        // The payload is built once, after the connection is up, and the same bytes are written in
        // every round; the hex marker rule is the same as in sendUDPClient.
        byte[] bstream = content.getBytes();
        if (content.startsWith("*#9527#") && content.length() > "*#9527#".length()) {
            bstream = generateBytesFromString(content.substring(7));
        }
        if(0==bstream.length){
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendTCPClient] contentBytes generate error");
        }

        for (int i = 0; i < probeTimes; i++) {
            try {
                long timestampSend = System.currentTimeMillis();
                os = tcpSocket.getOutputStream();
                os.write(bstream);
                long timestampReceive = System.currentTimeMillis();
                byte[] rstream = new byte[1024];
                is = tcpSocket.getInputStream();
                // A single read of at most 1024 bytes ends the round, so the second timing covers
                // the arrival of the first reply data, not a complete response; a read timeout
                // records "0;0".
                is.read(rstream);
                long timestampEnd = System.currentTimeMillis();
                result.add(String.format(("%d;%d"), (timestampReceive - timestampSend), (timestampEnd - timestampReceive)));
            } catch (Exception e) {
                result.add(String.format(("%d;%d"), 0, 0));
                LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.sendTCPClient]send/receive ERROR\n" + e.toString());
            }
        }

        // Closes the streams and then the socket; a failure while closing is printed, and the
        // collected results are still returned.
        try {
            if (null != is) {
                is.close();
            }
            if (null != os) {
                os.close();
            }
            if (null != tcpSocket) {
                tcpSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Decodes hexadecimal text at two characters per byte, so "0aFF" yields {0x0A, (byte) 0xFF};
     * empty or odd-length text, or any pair that is not hex, yields an empty array.
     */
    private static byte[] generateBytesFromString(String text) {
        byte[] content;
        if (0 == text.length() || 1 == (text.length() % 2)) {
            content = new byte[0];
            return content;
        } else {
            try {
                ByteBuffer bf = ByteBuffer.allocate(text.length() / 2);
                byte ch = 0x00;
                for (int i = 0; i < text.length(); i++) {
                    // The index is advanced inside the expression, so each pass consumes one pair,
                    // and the even-length check above keeps charAt(++i) in range; values up to 255
                    // are narrowed, so "ff" is stored as the byte -1.
                    ch = (byte) Integer.parseInt(text.charAt(i) + "" + text.charAt(++i), 16);
                    bf.put(ch);
                }
                content = bf.array();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
                content = new byte[0];
                return content;
            }
        }
    }
}
