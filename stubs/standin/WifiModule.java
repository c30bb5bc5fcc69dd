/*
 * Stand-in for the robot's Wi-Fi module, a device, so that the app's own code runs on this
 * machine. It answers the SmartLink request of the EsptouchTask replacement on the port of the
 * system property esptouch.port (default 18266), and on UDP port 12002 it answers "version:?" with
 * "version:<its version>,ok" and "upgrade:<url>" by downloading the firmware from that URL:
 * "upgrade:ok" when it got the bytes, "upgrade:fail" when not. It listens on the address of the
 * system property module.host (unset: this machine).
 * Start: java -cp target/classes standin.WifiModule 1.0.240
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WifiModule {

    public static final int COMMAND_PORT = 12002;

    private final String version;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile byte[] firmware = null;

    public WifiModule(String version) {
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        new WifiModule(args.length > 0 ? args[0] : "1.0.240").start();
    }

    public void start() throws IOException {
        InetAddress host = InetAddress.getByName(System.getProperty("module.host"));
        listen(new DatagramSocket(Integer.getInteger("esptouch.port", 18266), host), false);
        listen(new DatagramSocket(COMMAND_PORT, host), true);
        System.out.println("module " + version + " listening on " + host.getHostAddress());
    }

    public void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    /**
     * The firmware of the last successful upgrade, null before one.
     */
    public byte[] getFirmware() {
        return firmware;
    }

    private void listen(final DatagramSocket socket, final boolean commands) {
        sockets.add(socket);
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                    System.out.println("module got: " + request.trim());
                    String answer = commands ? answer(request) : "smartlink:ok";
                    if (answer != null) {
                        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        }).start();
    }

    private String answer(String request) {
        if (request.startsWith("version:?")) {
            return "version:" + version + ",ok";
        } else if (request.startsWith("upgrade:")) {
            return download(request.substring("upgrade:".length()).trim()) ? "upgrade:ok" : "upgrade:fail";
        }
        return null;
    }

    private boolean download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    out.write(chunk, 0, n);
                }
                if (connection.getResponseCode() != 200 || out.size() == 0) {
                    return false;
                }
                firmware = out.toByteArray();
                System.out.println("module downloaded " + firmware.length + " bytes from " + url);
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }
}
