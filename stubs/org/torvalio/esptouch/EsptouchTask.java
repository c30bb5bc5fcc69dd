/*
 * Stand-in for the SmartLink pairing library, which no registry serves: a small working
 * replacement written from SmartLinkActivity's calls. It sends the SSID, BSSID and password to the
 * module in one UDP datagram and waits up to the timeout for the module's answer. The module's
 * address and port come from the system properties esptouch.host (unset: this machine) and
 * esptouch.port (default 18266).
 */
package org.torvalio.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class EsptouchTask {

    private final byte[] request;
    private final int timeoutMillis;
    private volatile DatagramSocket socket;
    private volatile boolean interrupted = false;

    public EsptouchTask(String ssid, String bssid, String password, int timeoutMillis, Context context) {
        request = (ssid + "\n" + bssid + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Blocks until a module answers, the timeout passes or interrupt() is called; the result's
     * address is null in the last two cases.
     */
    public IEsptouchResult executeForResult() {
        InetAddress module = null;
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setSoTimeout(timeoutMillis);
            s.connect(InetAddress.getByName(System.getProperty("esptouch.host")),
                    Integer.getInteger("esptouch.port", 18266));
            if (!interrupted) {
                s.send(new DatagramPacket(request, request.length));
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                s.receive(answer);
                module = answer.getAddress();
            }
        } catch (IOException e) {
            // no module answered in time, none listens there, or interrupt() closed the socket
        }
        final InetAddress address = interrupted ? null : module;
        return new IEsptouchResult() {
            @Override
            public InetAddress getInetAddress() {
                return address;
            }
        };
    }

    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
