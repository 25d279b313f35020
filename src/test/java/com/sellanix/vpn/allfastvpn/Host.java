/*
 * Builds a Robolectric setting in which MainActivity's channels can be called as the Dart side
 * would call them. The service is created and registered as the answer to binds of its intent, the
 * activity is set up, and three MethodChannels open on the engine's Dart messenger. A call returns
 * a Reply that fills in once Java answers, and everything Java sends back on vpnsdk collects in
 * heard. waitFor advances the main looper until a result shows. close must come last, so that the
 * VPN and pinging are stopped.
 */
package com.sellanix.vpn.allfastvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sellanix.vpn.sdk.SellaNixService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part around MainActivity, as tests and the example need it: the system that
 * binds SellaNixService, the user who answers the VPN consent, and the Dart side of the channels.
 */
public class Host implements Closeable {
    /**
     * The single service instance that binds receive; tests call onDestroy on it directly.
     */
    public final SellaNixService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * One channel per name Java answers on. Calling each one with an unknown method shows all
     * three are served.
     */
    public final MethodChannel app;
    public final MethodChannel ad;
    public final MethodChannel vpn;
    /** What Java sent to the Dart side on the vpnsdk channel. */
    public final List<MethodCall> heard = new CopyOnWriteArrayList<>();
    /** The allow list that connect sends; null leaves it out. */
    public ArrayList<String> allowVpnApps = new ArrayList<>();

    /** A reply to a call of the Dart side; an error is the text "error:" and its code. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Tells a reply not yet given apart from one given as null; toString relies on it.
         */
        public boolean answered;
        public Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // The message and details are dropped. For example, error code noMethod becomes the
            // value "error:noMethod".
            success("error:" + errorCode);
        }

        @Override
        public String toString() {
            return answered ? String.valueOf(value) : "(no reply yet)";
        }
    }

    public Host() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, SellaNixService.class);
        service = Robolectric.buildService(SellaNixService.class, intent).create().get();
        // The binding is registered before the activity is set up, so any bindService for this
        // intent is answered with this instance's onBind binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(application, SellaNixService.class), service.onBind(intent));
        // setup takes the activity through create, start and resume, so it is in the foreground
        // before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The channels use the messenger that Dart code uses, so invokeMethod here reaches Java's
        // handlers registered under the same names.
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        app = new MethodChannel(dart, "com.sellanix.vpn.allfastvpn/app");
        ad = new MethodChannel(dart, "com.sellanix.vpn.allfastvpn/ad");
        vpn = new MethodChannel(dart, "com.sellanix.vpn.allfastvpn/vpnsdk");
        // Records every call Java makes to the Dart side on vpnsdk. Tests read pingResult,
        // vpnStatus and speedStatus through heard.
        vpn.setMethodCallHandler((call, result) -> heard.add(call));
    }

    public Reply call(MethodChannel channel, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments alternate key and value: ("groups", g, "enable_udp", 0) gives {groups=g,
        // enable_udp=0}. A later duplicate key overwrites the earlier one. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        // The reply comes back at once. answered stays false until Java calls success or error,
        // which may happen only after the looper runs.
        channel.invokeMethod(method, args, reply);
        return reply;
    }

    /** Sends connect as the Dart side does, without the consent's answer. */
    public Reply connectCall(String server) {
        // mode goes as the text "2" and enable_udp as the int 0. The log checks in the tests
        // expect VpnMode 2 and EnableUdp 0 from these.
        return call(vpn, "connect", "ss_server", server, "cdn_router", "cdn.test", "uid", "u1",
                "passwd", "secret", "device_id", "device-1", "skip_ips", "10.0.0.0/8",
                "skip_domains", "lan.test", "force_skip_ips", "192.0.2.9", "force_skip_domains", "force.test",
                "enable_udp", 0, "allow_vpn_apps", allowVpnApps, "mode", "2", "enable_debug", false);
    }

    /** Sends connect, and answers the consent as the user would; the dialog pauses the activity. */
    public Reply connect(String server, boolean consent) {
        Reply reply = connectCall(server);
        // If connectCall started no activity for result, this returns null and the next access
        // throws NullPointerException.
        Intent consentIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        // The intent the activity started is passed back, so the request code matches. RESULT_OK
        // gives consent and RESULT_CANCELED refuses it.
        shadowOf(activity).receiveResult(consentIntent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Resuming after the result follows the system's order, where onActivityResult comes
        // before onResume.
        controller.resume();
        return reply;
    }

    /** The values of the key in what Java sent to the Dart side under the method's name. */
    public List<Object> heard(String method, String key) {
        List<Object> values = new ArrayList<>();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so calls added by other threads
        // meanwhile cause no ConcurrentModificationException.
        for (MethodCall call : heard) {
            if (call.method.equals(method)) {
                // argument gives null for a missing key, so the list keeps one entry per matching
                // call, in the order the calls were heard.
                values.add(call.argument(key));
            }
        }
        return values;
    }

    /** Whether the Dart side has heard this VPN status last. */
    public boolean lastStatusIs(int status) {
        List<Object> statuses = heard("vpnStatus", "status");
        // Boxed values are compared: an Integer status from Java equals the int argument, but a
        // Long holding the same number would not.
        return !statuses.isEmpty() && statuses.get(statuses.size() - 1).equals(status);
    }

    /** Runs the main looper, its clock going on, until the condition holds (ten seconds at most). */
    public void waitFor(BooleanSupplier condition) {
        // The deadline is ten real seconds, while each round moves the looper's clock on by 100
        // ms, so a task posted one second ahead runs within ten rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after the looper has run, so waitFor(() -> true) runs
            // exactly one 100 ms round.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives threads outside the looper, such as the Server's readers,
                // time to work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        // Replies are not examined. Idling the looper afterwards runs the work these calls queue
        // before the test ends; a Server is closed separately.
        call(vpn, "disconnect");
        call(vpn, "pingStop");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A TCP server on 127.0.0.1 that stands for the VPN server and counts what it receives. */
    public static class Server implements Closeable {
        public final AtomicLong received = new AtomicLong();
        /**
         * Port 0 lets the system pick a free port, bound to loopback only; address() reports the
         * port chosen.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final List<Socket> clients = new CopyOnWriteArrayList<>();

        public Server() throws IOException {
            // The accept loop has its own thread and ends only when close closes the socket, which
            // makes accept throw.
            new Thread(this::serve).start();
        }

        public String address() {
            return "127.0.0.1:" + socket.getLocalPort();
        }

        private void serve() {
            try {
                while (true) {
                    Socket client = socket.accept();
                    clients.add(client);
                    // Each client gets a reader thread that adds every chunk's length to received,
                    // so received is the total across all clients. A reader stops at end of stream
                    // or when its socket is closed.
                    new Thread(() -> {
                        try (InputStream in = client.getInputStream()) {
                            byte[] buf = new byte[4096];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                received.addAndGet(n);
                            }
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket first ends the accept loop, so no client joins the list
            // while it is walked.
            socket.close();
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    /** host:port on 127.0.0.1 where nothing listens. */
    public static String refusingAddress() throws IOException {
        // The port is free when bound and released on return, so connections to it are refused
        // unless something else takes it meanwhile.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + free.getLocalPort();
        }
    }
}
