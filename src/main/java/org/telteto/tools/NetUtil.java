/*
 * Provides one process-wide UDP channel to a module on the current Wi-Fi network, along with the
 * phone's Wi-Fi address, SSID and BSSID. send() only queues a packet. A single-thread send loop
 * later transmits each queued packet to the most recent target and reports it. A second loop
 * blocks on receive, queues each datagram and hands it to the registered listeners on its next
 * pass. start() launches both loops, which share mServiceSocket, stop() ends them and closes the
 * socket, and reset() empties both queues.
 */
package org.telteto.tools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wi-Fi 网络连接
 */
public class NetUtil {
    private final String TAG = getClass().getSimpleName();

    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static NetUtil sNetUtil = null;

    private WifiManager mWifiManager = null;

    private boolean isRUNNING = false;

    private WifiInfo mWifiInfo = null;
    private WifiConfiguration mWifiConfiguration = null;

    /**
     * Bound in the constructor and replaced by start() once stop() has closed it; both loops
     * recreate it when it is null.
     */
    private DatagramSocket mServiceSocket = null;
    /**
     * -1 means unset, in which case getSocketPort picks a random port.
     */
    private int mSocketPort = -1; // 手动设置端口

    /**
     * Overwritten by every send() call, so every queued packet goes to the host from the latest
     * call.
     */
    private String mTargetHostname = null;
    /**
     * Each entry is a single-entry map keyed by SEND_TAG or RECV_TAG; the lists are synchronized
     * because the loops and callers touch them from different threads.
     */
    private volatile List<HashMap<String, byte[]>> mSendList =
            Collections.synchronizedList(new Vector<HashMap<String, byte[]>>());
    private volatile List<HashMap<String, byte[]>> mRecvList =
            Collections.synchronizedList(new Vector<HashMap<String, byte[]>>());

    private List<NetUtilListener> mListenerList = new CopyOnWriteArrayList<>();

    private ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mRecvExecutor = Executors.newSingleThreadExecutor();

    /**
     * 静态方法获取实例
     */
    public static NetUtil getInstance(Context context) {
        synchronized (NetUtil.class) {
            if (sNetUtil == null) {
                sNetUtil = new NetUtil(context);
            }

            return sNetUtil;
        }
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void registerNetListener(NetUtilListener listener) {
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public void unregisterNetListener(NetUtilListener listener) {
        if (mListenerList.contains(listener)) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Null until refreshWifiInfo has found the current network, and an empty string when the
     * reported address is 0.
     */
    public String getInetAddress() {
        return mWifiInfo != null? IPIntToString(mWifiInfo.getIpAddress()) : null;
    }

    public String getSSID() {
        String SSID = null;
        if (mWifiConfiguration != null) {
            // Configured SSIDs are stored in quotes, so "\"Home\"" becomes Home; the WifiInfo
            // fallback below is returned as reported.
            if (mWifiConfiguration.SSID.startsWith("\"") && mWifiConfiguration.SSID.endsWith("\"")) {
                int l = mWifiConfiguration.SSID.length();
                SSID = mWifiConfiguration.SSID.substring(1, l - 1);
            } else {
                SSID = mWifiConfiguration.SSID;
            }
        } else if (mWifiInfo != null && mWifiInfo.getSSID() != null) {
            SSID = mWifiInfo.getSSID();
        }

        return SSID;
    }

    public String getBSSID() {
        String BSSID = null;
        // A BSSID of "any" is treated as absent, so the connection info is used instead.
        if (mWifiConfiguration != null && mWifiConfiguration.BSSID != null
                && !mWifiConfiguration.BSSID.equals("any")) {
            if (mWifiConfiguration.BSSID.startsWith("\"") && mWifiConfiguration.BSSID.endsWith("\"")) {
                int l = mWifiConfiguration.BSSID.length();
                BSSID = mWifiConfiguration.BSSID.substring(1, l -1);
            } else {
                BSSID = mWifiConfiguration.BSSID;
            }
        } else if (mWifiInfo != null && mWifiInfo.getBSSID() != null) {
            BSSID = mWifiInfo.getBSSID();
        }

        return BSSID;
    }

    /**
     * Fields change only when a configured network has status CURRENT; otherwise the previous
     * configuration and connection info are kept.
     */
    public void refreshWifiInfo(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off there is no list at all.
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks == null)
            return;
        for (WifiConfiguration w : configuredNetworks) {
            if (w.status == WifiConfiguration.Status.CURRENT) {
                mWifiConfiguration = w;
                mWifiInfo = mWifiManager.getConnectionInfo();
                break;
            }
        }
    }

    public void setSocketPort(int socketPort) {
        mSocketPort = socketPort;
    }

    public int getSocketPort() {
        // When unset, each call draws a new value in 0 to 65534, so the bound port and later
        // destination ports can differ.
        return mSocketPort != -1? mSocketPort : new Random().nextInt(65535);
    }

    /**
     * Only queues the data; the send loop transmits it within about one 333 ms pass.
     */
    public synchronized void send(byte[] data, String targetHostname) {
        mTargetHostname = targetHostname;

        analysis(NetUtilListener.SEND_TAG, data);
    }

    /**
     * 开启此类
     */
    public void start() {
        job();
    }

    /**
     * 停用此类
     */
    public void stop() {
        off();
    }

    public synchronized void reset() {
        mSendList.clear();
        mRecvList.clear();
    }

    /**
     * The instance exists only after this constructor returns, so setSocketPort cannot have run
     * yet; the socket is therefore bound to a random port, while 12002 serves only as a
     * destination port. The loops are built here but start only when start() is called.
     */
    private NetUtil(Context context) {
        if (mServiceSocket == null) {
            try {
                this.mServiceSocket = new DatagramSocket(getSocketPort());
            } catch (SocketException e) {
                e.printStackTrace();
            } finally {
                this.refreshWifiInfo(context);

                mSendRunnable = new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.currentThread().isInterrupted())
                            try {
                                if (mServiceSocket != null && mSendList.size() > 0) {
                                    for (int i = 0; i < mSendList.size(); i++) {
                                        HashMap<String, byte[]> hashMap = mSendList.get(i);
                                        if (hashMap.get(NetUtilListener.SEND_TAG) != null) {
                                            byte[] data = hashMap.get(NetUtilListener.SEND_TAG);
                                            DatagramPacket datagramPacket =
                                                    new DatagramPacket(data, data.length, InetAddress.getByName(mTargetHostname), getSocketPort());
                                            mServiceSocket.send(datagramPacket);
                                            callback(NetUtilListener.SEND_TAG, data);

                                            // A sent entry is cleared and removed so the next pass
                                            // does not send it again.
                                            hashMap.clear();
                                            mSendList.remove(hashMap);
                                        }
                                    }
                                } else if (mServiceSocket == null) {
                                    // Recreates the socket if the constructor failed to bind it.
                                    mServiceSocket = new DatagramSocket(getSocketPort());
                                }

                                Thread.sleep(333);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                // stop() interrupts the loop
                                break;
                            }
                    }
                };

                mRecvRunnable = new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.currentThread().isInterrupted())
                            try {
                                if (mServiceSocket != null) {
                                    // Packets queued on the previous pass are delivered first, and
                                    // then the loop blocks in receive until the next datagram
                                    // arrives.
                                    for (int i = 0; i < mRecvList.size(); i++) {
                                        HashMap<String, byte[]> hashMap = mRecvList.get(i);
                                        if (hashMap.get(NetUtilListener.RECV_TAG) != null) {
                                            byte[] data = hashMap.get(NetUtilListener.RECV_TAG);
                                            callback(NetUtilListener.RECV_TAG, data);

                                            hashMap.clear();
                                            mRecvList.remove(hashMap);
                                        }
                                    }

                                    // Datagrams longer than 1024 bytes are cut to the buffer size;
                                    // copyOf then trims the copy to the bytes actually received.
                                    byte[] recvBytes = new byte[1024];
                                    DatagramPacket datagramPacket =
                                            new DatagramPacket(recvBytes, recvBytes.length);
                                    mServiceSocket.receive(datagramPacket);
                                    Log.e(TAG, "mRecvRunnable = " + Arrays.toString(datagramPacket.getData()));
                                    byte[] recDatas = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());

                                    HashMap<String, byte[]> hashMap = new HashMap<>();
                                    hashMap.put(NetUtilListener.RECV_TAG, recDatas);
                                    mRecvList.add(hashMap);
                                } else if (mServiceSocket == null) { // socket连接断开
                                    mServiceSocket = new DatagramSocket(getSocketPort());
                                }

                                Thread.sleep(10);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                // stop() interrupts the loop
                                break;
                            }
                    }
                };
            }
        }
    }

    /**
     * Always appends to mSendList, whatever tag is given, so every caller's data goes out through
     * the send loop.
     */
    private synchronized void analysis(String tag, byte[] data) {
        HashMap<String, byte[]> hashMap = new HashMap<>();
        hashMap.put(tag, data);

        mSendList.add(hashMap);
    }

    private Runnable mSendRunnable = null;
    private Runnable mRecvRunnable = null;

    private String IPIntToString(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);

        return ipInt != 0? sb.toString() : "";
    }

    /**
     * Each listener first gets the current send-queue size and then the data; calls run on the
     * loop thread that delivers them, and synchronized keeps the two loops from dispatching at the
     * same time.
     */
    private synchronized void callback(String tag, byte[] data) {
        for (NetUtilListener mNetUtilListener : mListenerList) {
            mNetUtilListener.onListLength(mSendList.size());

            switch (tag) {
                case NetUtilListener.RECV_TAG:
                    mNetUtilListener.onRecv(tag, data);
                    break;

                case NetUtilListener.SEND_TAG:
                    mNetUtilListener.onSend(tag, data);
                    break;
            }
        }
    }

    /**
     * Each loop is submitted once and keeps running on its executor's single thread until off()
     * interrupts it; a socket that off() closed is replaced by a new one on a random port.
     */
    private void job() {
        isRUNNING = true;

        if (mServiceSocket != null && mServiceSocket.isClosed()) {
            try {
                mServiceSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                mServiceSocket = null;
            }
        }
        mSendExecutor = check(mSendExecutor);
        mRecvExecutor = check(mRecvExecutor);
        mSendExecutor.execute(mSendRunnable);
        mRecvExecutor.execute(mRecvRunnable);
    }

    private void off() {
        isRUNNING = false;

        if (mSendExecutor != null && !mSendExecutor.isShutdown()) {
            mSendExecutor.shutdownNow();
        }

        if (mRecvExecutor != null && !mRecvExecutor.isShutdown()) {
            mRecvExecutor.shutdownNow();
        }

        // An interrupt does not end a blocking receive, closing the socket does.
        if (mServiceSocket != null) {
            mServiceSocket.close();
        }
    }

    /**
     * Returns the given executor if it can still accept tasks, or a new single-thread executor
     * when it is null or shut down.
     */
    private ExecutorService check(ExecutorService executor) {
        if (executor != null) {
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
        } else {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    public interface NetUtilListener {
        String SEND_TAG = "send";
        String RECV_TAG = "recv";

        void onSend(String tag, byte[] data);

        void onRecv(String tag, byte[] data);

        void onListLength(int listSize);
    }

}
