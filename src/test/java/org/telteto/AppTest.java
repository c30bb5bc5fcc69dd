/*
 * Robolectric tests that drive the app's upgrade screens end to end, along with its HTTP firmware
 * server, the NetUtil UDP command channel and the bound service. Each test opens an activity,
 * clicks a view, then uses next() to wait for the intent the app starts and opens that intent in
 * turn. The tests share several pieces of state: the shadowed WifiManager that joinWifi fills, the
 * esptouch.port system property that setUp picks for each test, and the NetUtil singleton whose
 * listeners and Wi-Fi info outlive single tests. Controllers opened through open() are destroyed
 * in tearDown.
 */
package org.telteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.telteto.Activity.APActivity;
import org.telteto.Activity.SmartLinkActivity;
import org.telteto.Activity.UpgradeFailedActivity;
import org.telteto.Activity.UpgradeSuccActivity;
import org.telteto.Activity.UpgradingActivity;
import org.telteto.tools.AndroidHttpServer;
import org.telteto.tools.NetUtil;
import org.telteto.tools.UpgradeHelpImp;
import org.torvalio.telteto.R;

import standin.WifiModule;

/**
 * Replacing Robolectric's WifiManager shadow with WifiOff for the whole class lets a test set
 * WifiOff.off, which makes getConfiguredNetworks return null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.WifiOff.class)
public class AppTest {

    /**
     * Serves as the HTTP path of the firmware and as part of its asset name,
     * cleanmate/module_150_v241.bin. smartLinkUpgradeFromTheLauncher checks that it matches
     * MyApplication.Module_Version_Normal.
     */
    private static final String FIRMWARE = "/module_150_v241";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only controllers created by open() land here. leave() and the direct buildActivity calls
     * destroy their own activities.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free UDP port. Try-with-resources closes the socket
        // again, so EsptouchTask and WifiModule can later bind that port through the property.
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("esptouch.port", String.valueOf(free.getLocalPort()));
        }
        joinWifi("HomeNet", "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Destroys the activities in the order they were opened, so none of them carries into the
        // next test.
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    @Test
    public void smartLinkUpgradeFromTheLauncher() throws Exception {
        // Version 1.0.240 is below the app's 241 firmware, so this module goes through the upgrade
        // and download. currentModuleGetsNoUpgradeAndTimesOut uses 1.0.241 and gets no upgrade.
        WifiModule module = new WifiModule("1.0.240");
        module.start();
        try {
            Activity main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            assertEquals(app.getString(R.string.activity_main_title), title(main));
            assertEquals("module_150_v241", MyApplication.Module_Version_Normal);
            main.findViewById(R.id.btn_fast_upgrade).performClick();
            Activity reset = open(next());
            assertEquals(app.getString(R.string.help_tip_reset_robot), text(reset, R.id.tv_robot_reset_tip));
            reset.findViewById(R.id.btn_next_step).performClick();
            Activity smartLink = open(next());
            // The SSID field is filled from the network joinWifi set, without the quotes joinWifi
            // wraps around it.
            assertEquals("HomeNet", text(smartLink, R.id.edit_ssid));
            ((EditText) smartLink.findViewById(R.id.edit_pwd)).setText("secret");
            smartLink.findViewById(R.id.btn_search_n_upgrade).performClick();
            // The search runs off the main thread. next() polls until the intent appears, and the
            // target IP is the address WifiModule answered from.
            Intent upgrading = next();
            assertEquals("127.0.0.1", upgrading.getStringExtra("mTargetIP"));
            assertEquals(MyApplication.SmartLinkType, upgrading.getIntExtra("type", 0));
            open(upgrading);
            // The upgrading screen asks the module for its version, then sends the upgrade
            // command. The module downloads over HTTP before the success screen starts.
            Intent done = next();
            assertEquals(UpgradeSuccActivity.class.getName(), done.getComponent().getClassName());
            // Byte-for-byte equality with the bundled asset shows that the module got exactly the
            // file the app serves.
            assertArrayEquals(asset(), module.getFirmware());
            assertEquals(app.getString(R.string.activity_upgrade_result_title), title(open(done)));
        } finally {
            module.stop();
        }
    }

    @Test
    public void apRouteUpgradesThroughTheRobotNetwork() throws Exception {
        Activity main = open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_ap_upgrade).performClick();
        Activity reset = open(next());
        // The AP route shows the reset tip that asks the user to wait 60 s, not the SmartLink tip.
        assertEquals(app.getString(R.string.help_tip_reset_robot_wait_60s), text(reset, R.id.tv_robot_reset_tip));
        reset.findViewById(R.id.btn_next_step).performClick();
        Activity ap = open(next());
        assertEquals(app.getString(R.string.activity_setup_wifi_title), title(ap));
        ap.findViewById(R.id.btn_intent_to_wifi_list).performClick();
        // getNextStartedActivity removes the settings intent from the queue, so the later next()
        // finds only the upgrade screen.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Joining a CLOUDSBOT_ network before the result comes back stands for connecting to the
        // robot's own network. receiveResult then delivers onActivityResult to the AP screen.
        joinWifi("CLOUDSBOT_42", "127.0.0.23");
        shadowOf(ap).receiveResult(settings, Activity.RESULT_OK, null);
        Intent upgrading = next();
        assertEquals(UpgradingActivity.class.getName(), upgrading.getComponent().getClassName());
        assertEquals("127.0.0.1", upgrading.getStringExtra("mTargetIP"));
        assertEquals(MyApplication.APType, upgrading.getIntExtra("type", 0));
    }

    @Test
    public void wrongNetworkAndEmptySsidShowSnackbars() throws Exception {
        Activity ap = open(new Intent(app, APActivity.class));
        ap.findViewById(R.id.btn_intent_to_wifi_list).performClick();
        // The phone is still on HomeNet from setUp, so coming back from settings hits the
        // wrong-network case. Idling the looper lets the snackbar be laid out before shows() walks
        // the view tree.
        shadowOf(ap).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(ap.getWindow().getDecorView(), app.getString(R.string.wrong_ap)));
        // Besides the snackbar, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity smartLink = open(new Intent(app, SmartLinkActivity.class));
        ((EditText) smartLink.findViewById(R.id.edit_ssid)).setText(" ");
        smartLink.findViewById(R.id.btn_search_n_upgrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(smartLink.getWindow().getDecorView(), app.getString(R.string.ssid_is_empty)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wifiOffIsTheWrongNetwork() throws Exception {
        Activity ap = open(new Intent(app, APActivity.class));
        ap.findViewById(R.id.btn_intent_to_wifi_list).performClick();
        // off is static and shared by every test. It is true only while the result is handled, and
        // the finally block restores it even if receiveResult throws.
        WifiOff.off = true;
        try {
            shadowOf(ap).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        } finally {
            WifiOff.off = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(ap.getWindow().getDecorView(), app.getString(R.string.wrong_ap)));
    }

    @Test
    public void leavingAScreenCancelsWhatItStarted() throws Exception {
        // After 120 s of looper time for the upgrading screen and 60 s for the failed screen,
        // nothing may be started once either screen is destroyed.
        leave(new Intent(app, UpgradingActivity.class).putExtra("type", MyApplication.APType), 120);
        leave(new Intent(app, UpgradeFailedActivity.class).putExtra("type", MyApplication.SmartLinkType), 60);
        // This socket takes the esptouch port and never answers, so the search stays pending.
        // receive() returns once the SmartLink request has arrived, with a 5 s limit, so destroy()
        // comes in the middle of the search.
        try (DatagramSocket silentModule = new DatagramSocket(Integer.getInteger("esptouch.port"), InetAddress.getLoopbackAddress())) {
            silentModule.setSoTimeout(5000);
            ActivityController<SmartLinkActivity> smartLink = Robolectric.buildActivity(SmartLinkActivity.class).setup();
            smartLink.get().findViewById(R.id.btn_search_n_upgrade).performClick();
            silentModule.receive(new DatagramPacket(new byte[256], 256));
            smartLink.destroy();
            // next() throws if nothing starts within about 10 s, so the search must still end
            // after destroy() instead of hanging. The intent it returns is consumed and ignored.
            next(); // the search thread ends normally
        }
    }

    @Test
    public void otherWifiRefreshesTheSmartLinkForm() throws Exception {
        Activity smartLink = open(new Intent(app, SmartLinkActivity.class));
        EditText pwd = smartLink.findViewById(R.id.edit_pwd);
        pwd.setText("secret");
        smartLink.findViewById(R.id.cb_show_pwd).performClick();
        // One click on the checkbox switches the password to visible text.
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        smartLink.findViewById(R.id.btn_choose_other_wifi).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        joinWifi("Office", "127.0.0.1");
        // Coming back from Wi-Fi settings rereads the network: the SSID becomes Office and the
        // typed password is cleared.
        shadowOf(smartLink).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Office", text(smartLink, R.id.edit_ssid));
        assertEquals("", text(smartLink, R.id.edit_pwd));
    }

    @Test
    public void noModuleAnsweringFailsThenMovesToAp() throws Exception {
        // No WifiModule is started and the esptouch port from setUp is free, so no one answers the
        // SmartLink request and the search ends in failure.
        Activity smartLink = open(new Intent(app, SmartLinkActivity.class));
        smartLink.findViewById(R.id.btn_search_n_upgrade).performClick();
        Intent failed = next();
        assertEquals(UpgradeFailedActivity.class.getName(), failed.getComponent().getClassName());
        Activity failure = open(failed);
        assertTrue(text(failure, R.id.tv_intent_to_ap).startsWith(app.getString(R.string.change_other_upgrade_idea)));
        // The countdown needs real time as well as looper time. The loop polls up to 100 × 50 ms =
        // 5 s, idling each time, until the text ends in " 59s", the first tick after 60.
        for (int i = 0; i < 100 && !text(failure, R.id.tv_intent_to_ap).endsWith(" 59s"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(failure, R.id.tv_intent_to_ap).endsWith(" 59s"));
        // A further 60 s of looper time finishes the countdown, and the SmartLink failure screen
        // moves on to the AP screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(APActivity.class.getName(), next().getComponent().getClassName());

        // With APType, the failure screen has no countdown to AP, so 60 s pass and nothing is
        // started.
        open(new Intent(app, UpgradeFailedActivity.class).putExtra("type", MyApplication.APType));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void currentModuleGetsNoUpgradeAndTimesOut() throws Exception {
        // Version 1.0.241 equals the app's firmware, so the module gets no upgrade command.
        WifiModule module = new WifiModule("1.0.241");
        module.start();
        // The listener is registered before the screen opens, so the version reply is not missed.
        BlockingQueue<String> received = listen();
        try {
            Activity upgrading = open(new Intent(app, UpgradingActivity.class)
                    .putExtra("type", MyApplication.APType).putExtra("mTargetIP", "127.0.0.1"));
            assertEquals(app.getString(R.string.now_connect_wifi) + "HomeNet", text(upgrading, R.id.tv_connect_wifi));
            assertTrue(text(upgrading, R.id.tv_upgrade_idea).endsWith("SoftAP"));
            assertEquals("version:1.0.241,ok", received.poll(5, TimeUnit.SECONDS));
            // No second datagram arrives within 1 s and the module holds no firmware, so no
            // upgrade was sent.
            assertNull(received.poll(1, TimeUnit.SECONDS));
            assertNull(module.getFirmware());
            assertNull(shadowOf(app).getNextStartedActivity());
            // 120 s of looper time make the upgrading screen give up, and the APType extra is
            // passed on to the failure screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
            Intent failed = shadowOf(app).getNextStartedActivity();
            assertEquals(UpgradeFailedActivity.class.getName(), failed.getComponent().getClassName());
            assertEquals(MyApplication.APType, failed.getIntExtra("type", 0));
        } finally {
            module.stop();
        }
    }

    @Test
    public void httpServerAnswersHeadWithTheAssetLength() throws Exception {
        // Port 0 binds a free port, and getListeningPort reports which one.
        AndroidHttpServer server = new AndroidHttpServer(app, "127.0.0.1", 0);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort();
            assertEquals(String.valueOf(asset().length), head(base + FIRMWARE));
            // For a missing file, HEAD answers 200 with Content-Length "0" while GET answers 404,
            // and both results are asserted as they stand.
            assertEquals("0", head(base + "/missing"));
            assertEquals(404, ((HttpURLConnection) new URL(base + "/missing").openConnection()).getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void netUtilCarriesTheModuleCommands() throws Exception {
        try (DatagramSocket module = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            module.setSoTimeout(5000);
            // getInstance hands out the same instance that listen() registers on.
            NetUtil netUtil = NetUtil.getInstance(app);
            BlockingQueue<String> received = listen();
            // Commands now go to the test's socket rather than to the module's port.
            netUtil.setSocketPort(module.getLocalPort());
            netUtil.start();
            new UpgradeHelpImp().getModuleVersion(netUtil, "127.0.0.1");
            DatagramPacket query = new DatagramPacket(new byte[64], 64);
            module.receive(query);
            // The version query ends in a newline and a NUL byte.
            assertEquals("version:?\n\0", new String(query.getData(), 0, query.getLength()));
            byte[] reply = "version:1.0.240,ok".getBytes();
            module.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            assertEquals("version:1.0.240,ok", received.poll(5, TimeUnit.SECONDS));
            new UpgradeHelpImp().sendUpgradeCMD(netUtil, "127.0.0.1");
            DatagramPacket upgrade = new DatagramPacket(new byte[256], 256);
            module.receive(upgrade);
            // The upgrade URL names port 8910, the port MyService's server uses in
            // boundServiceStartsAndStopsTheServer, plus the normal firmware name.
            assertEquals("upgrade:http://127.0.0.1:8910/" + MyApplication.Module_Version_Normal + "\n",
                    new String(upgrade.getData(), 0, upgrade.getLength()));
        }
    }

    @Test
    public void netUtilStopsAndStartsAgain() throws Exception {
        try (DatagramSocket module = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            module.setSoTimeout(1000);
            final NetUtil netUtil = NetUtil.getInstance(app);
            BlockingQueue<String> received = listen();
            // This listener removes itself while a datagram is being dispatched. The replies later
            // in this test must still reach the queue from listen().
            netUtil.registerNetListener(new NetUtil.NetUtilListener() {
                public void onSend(String tag, byte[] data) {}
                public void onRecv(String tag, byte[] data) { netUtil.unregisterNetListener(this); }
                public void onListLength(int listSize) {}
            });
            netUtil.setSocketPort(module.getLocalPort());
            netUtil.start();
            // After stop(), the send must not go out, so the module's receive times out after 1000
            // ms.
            netUtil.stop();
            netUtil.send("version:?\n".getBytes(), "127.0.0.1");
            DatagramPacket query = new DatagramPacket(new byte[64], 64);
            try {
                module.receive(query);
                fail("sent while stopped");
            } catch (SocketTimeoutException expected) {
            }
            netUtil.start();
            // No new send comes after start(), so the packet received here is the one send() held
            // back while NetUtil was stopped.
            module.receive(query);
            for (String reply : new String[] {"version:1.0.240,ok", "upgrade:ok"}) {
                // The replies are ASCII, so reply.length() equals their byte count.
                module.send(new DatagramPacket(reply.getBytes(), reply.length(), query.getSocketAddress()));
                assertEquals(reply, received.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void boundServiceStartsAndStopsTheServer() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // onBind's result is cast to HttpServerIBinder, and its onStart and onStop drive the
        // server.
        MyService.HttpServerIBinder binder = (MyService.HttpServerIBinder) service.onBind(new Intent());
        binder.onStart();
        assertEquals(String.valueOf(asset().length), head("http://127.0.0.1:8910" + FIRMWARE));
        binder.onStop();
        // Only a refused connection passes here. Success raises the AssertionError, and any other
        // IOException fails the test.
        try {
            head("http://127.0.0.1:8910" + FIRMWARE);
            throw new AssertionError("server still running");
        } catch (ConnectException expected) {
        }
    }

    /** Points Robolectric's Wi-Fi at this machine: one current network and the phone's address. */
    private void joinWifi(String ssid, String ip) throws Exception {
        // Removing every configured network first leaves exactly one network marked CURRENT.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration w : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(w.networkId);
        }
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs inside double quotes.
        network.SSID = "\"" + ssid + "\"";
        network.BSSID = "02:00:00:00:00:01";
        network.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        // The NetUtil singleton outlives tests, so it has to reread the Wi-Fi info after each
        // change.
        NetUtil.getInstance(app).refreshWifiInfo(app);
    }

    /** Opens the screen and leaves it at once: nothing that it scheduled opens another one. */
    private void leave(Intent intent, int seconds) throws Exception {
        // Built without open(), so this controller is destroyed here and not in tearDown.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().destroy();
        // idleFor moves the main looper's clock forward and runs all work due by then. An intent
        // after that means something scheduled outlived destroy().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Robolectric's Wi-Fi, which can be switched off: then it has no configured networks at all. */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        static boolean off;

        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // This returns null, not an empty list.
            return off ? null : super.getConfiguredNetworks();
        }
    }

    /**
     * Every datagram NetUtil receives afterwards is added to the returned queue as a string. Each
     * call registers one more listener on the shared singleton.
     */
    private BlockingQueue<String> listen() {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        NetUtil.getInstance(app).registerNetListener(new NetUtil.NetUtilListener() {
            public void onSend(String tag, byte[] data) {}
            public void onRecv(String tag, byte[] data) { received.add(new String(data)); }
            public void onListLength(int listSize) {}
        });
        return received;
    }

    /**
     * The activity class is taken from the intent's component, so the intent must be explicit.
     * setup() runs the activity up to resumed.
     */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The next activity the app starts, waiting for one that a background thread starts. */
    private Intent next() throws InterruptedException {
        // Polls up to 200 × 50 ms, about 10 s of real time, and idles the main looper each pass so
        // that work posted from background threads can start the activity.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    private static String title(Activity activity) {
        // Assumes the screen is an AppCompatActivity with a support action bar.
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk of the view tree for a TextView whose text equals the string exactly, which
     * is how snackbar messages are found.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private byte[] asset() throws IOException {
        // Builds the path cleanmate/module_150_v241.bin, the same file the HTTP server serves.
        try (InputStream in = app.getAssets().open("cleanmate" + FIRMWARE + ".bin")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String head(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("HEAD");
        // head() requires status 200 before returning the Content-Length header, which is null
        // when that header is absent.
        assertEquals(200, connection.getResponseCode());
        return connection.getHeaderField("Content-Length");
    }
}
