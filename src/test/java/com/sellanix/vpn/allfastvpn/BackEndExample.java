/*
 * Drives one session end to end and prints both directions of each exchange. The replies to Dart's
 * calls are printed through show, and Java's calls to the Dart side through the replaced vpnsdk
 * handler. Each step waits on what the Dart side has heard before the next one starts, so pinging,
 * connecting, traffic and disconnecting happen strictly in order.
 */
package com.sellanix.vpn.allfastvpn;

import android.os.ParcelFileDescriptor;

import com.sellanix.vpn.stubs.ShadowVpnServiceBuilder;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the default test run: MainActivity under Robolectric, the host's part played
 * by Host, a TCP server on 127.0.0.1 for the VPN server, and the Dart side's calls in the order
 * the app makes them. Run it with: mvn -B -q test -Dtest=BackEndExample
 */
@RunWith(RobolectricTestRunner.class)
public class BackEndExample {
    private static void show(String method, Host.Reply reply) {
        System.out.println("Dart -> " + method + ": " + reply);
    }

    @Test
    public void run() throws Exception {
        try (Host host = new Host(); Host.Server server = new Host.Server()) {
            // This replaces the handler Host installed. Calls are still recorded in heard, which
            // the waitFor conditions read, and they are now printed as well.
            host.vpn.setMethodCallHandler((call, result) -> {
                host.heard.add(call);
                System.out.println("Java -> Dart " + call.method + ": " + call.arguments);
            });
            show("getSystemLocale", host.call(host.app, "getSystemLocale"));
            show("initVpn", host.call(host.vpn, "initVpn"));
            show("pingStart", host.call(host.vpn, "pingStart", "groups", "main=" + server.address(),
                    "cdn_router", "cdn.example", "enable_udp", 1));
            // Ping results arrive later from the core; connecting waits until at least one group
            // has reported.
            host.waitFor(() -> !host.heard("pingResult", "groupId").isEmpty());
            show("connect", host.connect(server.address(), true));
            // Status 2, working, must be reached before any traffic goes through the tunnel.
            host.waitFor(() -> host.lastStatusIs(2));
            // An app of the device sends through the tunnel.
            OutputStream device = new ParcelFileDescriptor.AutoCloseOutputStream(ShadowVpnServiceBuilder.getDeviceEnd());
            device.write("hello through the tunnel".getBytes(StandardCharsets.UTF_8));
            // 24 is the UTF-8 byte length of the text written above. The wait ends once a speed
            // report counts exactly that upload and the server has received bytes.
            host.waitFor(() -> server.received.get() > 0 && host.heard("speedStatus", "up").contains(24));
            show("getVpnStatus", host.call(host.vpn, "getVpnStatus"));
            show("getRemoteAddress", host.call(host.vpn, "getRemoteAddress"));
            show("disconnect", host.call(host.vpn, "disconnect"));
            // Leaving the try then closes the Host, whose close sends disconnect and pingStop once
            // more, and the server.
            host.waitFor(() -> host.lastStatusIs(0));
        }
    }
}
