/*
 * Tests MainActivity's three channels under Robolectric, with a fresh Host for each test. They
 * cover the app calls, the ad screens and their suppression, and the VPN calls from init through
 * ping, connect, status, modes, auto-stop and traffic. Most VPN tests check results two ways:
 * through what the Dart side hears, and through the core's log file read by log(). Servers made
 * with server() are kept, so tearDown closes them after the Host, whose close stops the VPN first.
 */
package com.sellanix.vpn.allfastvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.sellanix.vpn.SplashAdShowActivity;

import com.sellanix.vpn.stubs.ShadowVpnServiceBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private final List<Host.Server> servers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() throws IOException {
        host.close();
        for (Host.Server server : servers) {
            server.close();
        }
    }

    private Host.Server server() throws IOException {
        Host.Server server = new Host.Server();
        servers.add(server);
        return server;
    }

    private Host.Server connected() throws IOException {
        Host.Server server = server();
        // With consent given, the connect reply is true.
        assertEquals(true, host.connect(server.address(), true).value);
        // Status 2 means working; tests that use connected start from there.
        host.waitFor(() -> host.lastStatusIs(2));
        return server;
    }

    private String log() throws IOException {
        // The whole log is read every time, so a check matches a line anywhere in it.
        return new String(Files.readAllBytes(new File(host.activity.getLogDir(), "sellanix.log").toPath()));
    }

    private void writeFromDevice(int bytes) throws IOException {
        OutputStream device = new ParcelFileDescriptor.AutoCloseOutputStream(ShadowVpnServiceBuilder.getDeviceEnd());
        // The bytes are zeros; only their count matters to the checks.
        device.write(new byte[bytes]);
        device.flush();
    }

    @Test
    public void moveTaskToBackAnswers() {
        Host.Reply reply = host.call(host.app, "moveTaskToBack");
        assertTrue(reply.answered);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void getSystemLocaleGivesTheLanguage() {
        // The locale is changed before the call, so getSystemLocale reads the language de from
        // de-rDE.
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("de", host.call(host.app, "getSystemLocale").value);
    }

    @Test
    public void unknownMethodsAnswerNoMethod() {
        assertEquals("error:noMethod", host.call(host.app, "nothing").value);
        assertEquals("error:noMethod", host.call(host.ad, "nothing").value);
        assertEquals("error:noMethod", host.call(host.vpn, "nothing").value);
    }

    private void assertAdScreenStarted(boolean started) {
        // getNextStartedActivity removes the intent it returns, so each check uses up one start
        // and a later check sees only newer ones.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        if (!started) {
            assertNull(intent);
            return;
        }
        assertEquals(SplashAdShowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("placement-1", intent.getStringExtra("placementId"));
        assertEquals("scene-1", intent.getStringExtra("sceneID"));
    }

    @Test
    public void setAppOpenAdShowsTheAdScreen() {
        Host.Reply reply = host.call(host.ad, "setAppOpenAd", "placementID", "placement-1", "sceneID", "scene-1");
        assertTrue(reply.answered);
        assertAdScreenStarted(true);
    }

    @Test
    public void appOpenAdShownOnResumeAfterPause() {
        host.call(host.ad, "setAppOpenAd", "placementID", "placement-1", "sceneID", "scene-1");
        // The start caused by setAppOpenAd is used up here, so the check after resume sees only
        // the one the resume starts.
        assertAdScreenStarted(true);
        // show false keeps the app-open ad allowed on the next resume.
        assertTrue(host.call(host.ad, "setInterstitialAd", "show", false).answered);
        host.controller.pause().resume();
        assertAdScreenStarted(true);
        // Shown once: the next pause asks for none.
        host.controller.pause().resume();
        assertAdScreenStarted(false);
    }

    @Test
    public void setInterstitialAdSuppressesTheAppOpenAd() {
        host.call(host.ad, "setAppOpenAd", "placementID", "placement-1", "sceneID", "scene-1");
        assertAdScreenStarted(true);
        host.call(host.ad, "setInterstitialAd", "show", false);
        // With show set to false and then true, the last call wins: the resume below starts no ad
        // screen.
        assertTrue(host.call(host.ad, "setInterstitialAd", "show", true).answered);
        host.controller.pause().resume();
        assertAdScreenStarted(false);
    }

    @Test
    public void initVpnIsHeldUntilTheSdkIsReady() {
        host.controller.pause();
        // While paused, initVpn is held without a reply, and every further VPN call is refused
        // with inAction.
        Host.Reply held = host.call(host.vpn, "initVpn");
        assertFalse(held.answered);
        assertEquals("error:inAction", host.call(host.vpn, "initVpn").value);
        assertEquals("error:inAction", host.call(host.vpn, "disconnect").value);
        host.controller.resume();
        host.waitFor(() -> held.answered);
        // Resuming lets the held call answer 0, and a repeat call afterwards also answers 0.
        assertEquals(0, held.value);
        assertEquals(0, host.call(host.vpn, "initVpn").value);
    }

    @Test
    public void pingStartReportsEachGroup() throws IOException {
        Host.Server server = server();
        // One group points at a live server and one at a refusing port, so the reachable group
        // scores 0 and the other a nonzero value.
        String groups = "up=" + server.address() + ",down=" + Host.refusingAddress();
        assertEquals(true, host.call(host.vpn, "pingStart", "groups", groups, "cdn_router", "cdn.test", "enable_udp", 0).value);
        // Both groups must report before the order and the scores are checked.
        host.waitFor(() -> host.heard("pingResult", "groupId").size() == 2);
        assertEquals(List.of("up", "down"), host.heard("pingResult", "groupId"));
        List<Object> scores = host.heard("pingResult", "score");
        assertEquals(0, scores.get(0));
        assertNotEquals(0, scores.get(1));
        assertTrue(log().contains("ping start cdnRouter: cdn.test, enableUdp: 0"));
        assertEquals(true, host.call(host.vpn, "pingStop").value);
    }

    @Test
    public void connectWithConsentStartsTheVpnWithWhatDartSent() throws IOException {
        connected();
        String log = log();
        for (String value : new String[] {"Server: 127.0.0.1:", "CdnRouter: cdn.test", "Uid: u1", "Token: secret",
                "DeviceId: device-1", "VpnMode: 2, ConnectMode: 0, EnableUdp: 0"}) {
            assertTrue(value, log.contains(value));
        }
    }

    @Test
    public void connectRefusedAnswersConnectErr() {
        assertEquals("error:connectErr", host.connect("127.0.0.1:1", false).value);
        // One looper round gives a late start the chance to show before the check.
        host.waitFor(() -> true);
        // A start would have been heard as status 1.
        assertFalse(host.heard("vpnStatus", "status").contains(1));
    }

    @Test
    public void connectWhileConnectingIsInAction() {
        // The first connect waits for a consent that is never answered, so the second connect made
        // meanwhile is refused.
        host.connectCall("127.0.0.1:1");
        assertEquals("error:inAction", host.connectCall("127.0.0.1:1").value);
    }

    @Test
    public void disconnectStopsTheVpn() throws IOException {
        connected();
        assertEquals(true, host.call(host.vpn, "disconnect").value);
        host.waitFor(() -> host.lastStatusIs(0));
        // Once stopped, the remote address reads back as the empty string.
        assertEquals("", host.call(host.vpn, "getRemoteAddress").value);
    }

    @Test
    public void getRemoteAddressGivesTheServer() throws IOException {
        connected();
        // Only the host part of the server address is reported, without the port.
        assertEquals("127.0.0.1", host.call(host.vpn, "getRemoteAddress").value);
    }

    @Test
    public void getVpnStatusFollowsTheVpn() throws IOException {
        // Before any connect the status is 0.
        assertEquals(0, host.call(host.vpn, "getVpnStatus").value);
        connected();
        assertEquals(2, host.call(host.vpn, "getVpnStatus").value);
    }

    @Test
    public void setPassIpsAnswersTrue() {
        assertEquals(true, host.call(host.vpn, "setPassIps").value);
    }

    @Test
    public void setVpnModeAndChangeConnectModeReachTheCore() throws IOException {
        connected();
        // Mode 3 and connect mode 1 differ from the 2 and 0 the connect set, so the log lines can
        // only come from these calls.
        assertEquals(true, host.call(host.vpn, "setVpnMode", "mode", 3).value);
        assertEquals(true, host.call(host.vpn, "changeConnectMode", "mode", 1).value);
        host.waitFor(() -> true);
        String log = log();
        assertTrue(log.contains("vpn mode: 3"));
        assertTrue(log.contains("connect mode: 1"));
    }

    @Test
    public void setAutoStopDelayStopsTheVpn() throws IOException {
        connected();
        // A one-second auto-stop must end in status 0.
        assertEquals(true, host.call(host.vpn, "setAutoStopDelay", "seconds", 1).value);
        host.waitFor(() -> host.lastStatusIs(0));
    }

    @Test
    public void getLogFilePathHoldsTheLog() throws IOException {
        assertEquals(host.activity.getExternalFilesDir("").getAbsolutePath(), host.call(host.vpn, "getLogFilePath").value);
        assertTrue(log().contains("init log"));
    }

    @Test
    public void speedStatusCountsTheBytesSent() throws IOException {
        Host.Server server = connected();
        writeFromDevice(1000);
        host.waitFor(() -> server.received.get() == 1000);
        // Each speed report covers only the bytes since the previous one, so the up values are
        // summed across reports to reach the 1000 written.
        host.waitFor(() -> host.heard("speedStatus", "up").stream().mapToInt(up -> (Integer) up).sum() == 1000);
    }

    @Test
    public void refusingServerFailsAndStopsTheTunnel() throws IOException {
        host.connect(Host.refusingAddress(), true);
        host.waitFor(() -> host.lastStatusIs(3));
        List<Object> codes = host.heard("vpnStatus", "code");
        // The last status carries a nonzero code.
        assertNotEquals(0, codes.get(codes.size() - 1));
        String log = log();
        // Searching from the position of status 3 finds do stop only if it was logged after that
        // line.
        assertTrue(log.indexOf("do stop", log.indexOf("status 3")) > 0);
    }

    @Test
    public void startThatFailsSaysTheVpnStopped() throws IOException {
        // A null allow list makes the start fail, yet the connect reply is still true.
        host.allowVpnApps = null;
        assertEquals(true, host.connect(server().address(), true).value);
        // Heard at once, before the next status query.
        shadowOf(Looper.getMainLooper()).idle();
        // idle runs only what is due now and leaves the clock where it is, so no delayed status
        // query can have produced this status.
        assertTrue(host.lastStatusIs(0));
    }

    @Test
    public void destroyingTheServiceStopsTheTunnel() throws IOException {
        connected();
        // onDestroy is called directly, without unbinding; the log must show a stop after the last
        // status 2.
        host.service.onDestroy();
        String log = log();
        assertTrue(log.indexOf("stop", log.lastIndexOf("status 2")) > 0);
    }

    @Test
    public void startWhileWorkingRestartsTheTunnel() throws IOException {
        Host.Server first = connected();
        Host.Server second = server();
        // Clearing heard keeps the status sequence checked below to what this second connect
        // caused.
        host.heard.clear();
        host.connect(second.address(), true);
        host.waitFor(() -> host.lastStatusIs(2));
        // Stopped, starting, working again.
        assertTrue(Collections.indexOfSubList(host.heard("vpnStatus", "status"), List.of(0, 1, 2)) >= 0);
        writeFromDevice(10);
        host.waitFor(() -> second.received.get() == 10);
        // Bytes written after the restart reach only the second server.
        assertEquals(0, first.received.get());
    }

    @Test
    public void skipListsArriveThroughTheirDescriptors() throws IOException {
        connected();
        String log = log();
        for (String value : new String[] {"SkipIps: 10.0.0.0/8", "SkipDomains: lan.test", "ForceSkipIps: 192.0.2.9",
                "ForceSkipDomains: force.test"}) {
            // Each value must end its line, which shows that the descriptor carried the whole text
            // and nothing more.
            assertTrue(value, log.contains(value + "\n"));
        }
    }
}
