/*
 * Bridges a Flutter UI to a native VPN client through three method channels: app actions, ads, and
 * VPN control, each dispatched by method name. A VPN connect builds a client config and asks the
 * system for VPN permission. It then answers Dart later through a stored pending result, either
 * from onActivityResult or from onSocksInited. Native status, speed and ping callbacks are
 * reposted to the main looper and forwarded to Dart on the VPN channel. The JNI layer, ping
 * manager and VPN manager are set up in onResume and torn down in onPause, so VPN channel calls
 * rely on the activity being resumed. The fields connecting, pendingResult and sdkReady are shared
 * state between the channel handlers and the native callbacks.
 */
package com.sellanix.vpn.allfastvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sellanix.vpn.SplashAdShowActivity;

import com.sellanix.vpn.sdk.SellaNixJni;
import com.sellanix.vpn.sdk.VpnClientConfig;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vpnclient.VpnManager;
import vpnclient.PingManager;
import vpnclient.PingResultCallback;

public class MainActivity extends FlutterActivity implements PingResultCallback, VpnManager.VpnStatusListener {
    public MethodChannel appChannel = null;
    public MethodChannel adChannel = null;
    public MethodChannel vpnSdkChannel = null;

    public PingManager pingManager = null;
    public VpnManager vpnManager = null;
    public Handler handler = null;

    public VpnClientConfig vpnConfig = null;
    /**
     * Holds the Dart reply for a connect or initVpn call whose outcome arrives asynchronously.
     * Every reader copies it to a local and nulls the field before replying, so each reply is sent
     * at most once.
     */
    public MethodChannel.Result pendingResult = null;
    /**
     * Set when connect or initVpn starts and cleared in onActivityResult or onSocksInited. While
     * true, connect, initVpn and disconnect are refused with "inAction".
     */
    public boolean connecting = false;
    /**
     * Becomes true only inside the posted onSocksInited runnable and is reset in onPause. After
     * each resume, initVpn therefore waits for a fresh socks-init callback.
     */
    public boolean sdkReady = false;
    /**
     * Last status reported by onVpnStatus or onSocksInited. getVpnStatus and an already-ready
     * initVpn return it without querying the native side.
     */
    public int vpnStatus = 0;


    public SplashAdShowActivity splashAd = null;
    public String appOpenPlacementId = null;
    public String appOpenSceneId = null;
    /**
     * Set in onPause to the inverse of appOpenShown. onResume reads it to decide whether to launch
     * the splash ad.
     */
    public boolean needAppOpenAd = false;
    public boolean appOpenShown = false;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Channel names must match the Dart side exactly. Each handler only forwards to the
        // matching handle method.
        appChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.sellanix.vpn.allfastvpn/app");
        appChannel.setMethodCallHandler(this::dispatchAppCall);
        adChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.sellanix.vpn.allfastvpn/ad");
        adChannel.setMethodCallHandler(this::dispatchAdCall);
        vpnSdkChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.sellanix.vpn.allfastvpn/vpnsdk");
        vpnSdkChannel.setMethodCallHandler(this::dispatchVpnCall);

    }

    private void dispatchAppCall(MethodCall call, MethodChannel.Result result){
        handleAppCall(call, result);
    }

    private void dispatchAdCall(MethodCall call, MethodChannel.Result result){
        handleAdCall(call, result);
    }

    private void dispatchVpnCall(MethodCall call, MethodChannel.Result result){
        handleVpnCall(call, result);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Reached from the permission prompt and also directly from connect when permission is
        // already granted. connecting is cleared first, so a declined prompt does not block later
        // connects.
        connecting = false;
        MethodChannel.Result r = pendingResult;
        pendingResult = null;
        // A non-OK result, such as the user dismissing the prompt, leaves the VPN stopped and
        // reports "connectErr" with the result code as the message.
        if (resultCode != RESULT_OK) {
            if (r != null) {
                r.error("connectErr", String.valueOf(resultCode), null);
            }
            return;
        } else {
            // Starts with the vpnConfig that connect built just before the prompt.
            vpnManager.startVpn(vpnConfig);
            if (r != null) {
                r.success(true);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Main-looper handler used by the native callbacks below, so that channel invocations are
        // made on the main thread, as Flutter platform channels require.
        handler = new Handler(getMainLooper());
        pingManager = new PingManager();
        vpnManager = new VpnManager();
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume in reverse order: ping is released, then callbacks are
        // cleared, then the VPN manager detaches. sdkReady drops so the SDK must report socks init
        // again after resume.
        pingManager.release();
        pingManager.setCallback(null);
        vpnManager.setStatusListener(null);
        vpnManager.detach();
        sdkReady = false;

        // The JNI layer is shut down only after both managers have stopped using it. It is
        // re-initialised with the log directory in onResume.
        SellaNixJni.getInstance().uninit();
        super.onPause();
        // Example: launching the splash ad sets appOpenShown true and pauses this activity, so
        // needAppOpenAd becomes false. Returning from the ad therefore does not relaunch it.
        if (appOpenShown) {
            needAppOpenAd = false;
        } else {
            needAppOpenAd = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The JNI layer must be initialised before the ping manager's init and the VPN manager's
        // attach, which follow.
        SellaNixJni.getInstance().init(getLogDir(), "sellanix");
        pingManager.setCallback(this);
        pingManager.init();

        vpnManager.setStatusListener(this);
        vpnManager.attach(this);

        // The stored "appOpenShow" preference overwrites the in-memory flag on every resume. The
        // ad launches only if that preference is false, onPause requested it, and setAppOpenAd has
        // supplied a placement ID.
        SharedPreferences sp = getSharedPreferences("allfastvpn", Context.MODE_PRIVATE);
        appOpenShown = sp.getBoolean("appOpenShow", false);
        if (!appOpenShown && needAppOpenAd && appOpenPlacementId != null) {
            // Marked shown before launching, so the pause caused by the splash activity will not
            // request another ad.
            appOpenShown = true;
            Intent i = new Intent(MainActivity.this, SplashAdShowActivity.class);
            i.putExtra("placementId", appOpenPlacementId);
            i.putExtra("sceneID", appOpenSceneId);
            startActivity(i);
        }
    }

    public final void handleAdCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Stores the placement and scene IDs for later resumes and shows the splash ad
        // immediately. Note that the argument key is "placementID" but the extra key is
        // "placementId".
        if ("setAppOpenAd".equals(call.method)) {
            try {
                appOpenShown = true;
                appOpenPlacementId = call.argument("placementID");
                appOpenSceneId = call.argument("sceneID");
                Intent i = new Intent(MainActivity.this, SplashAdShowActivity.class);
                i.putExtra("placementId", appOpenPlacementId);
                i.putExtra("sceneID", appOpenSceneId);
                startActivity(i);
                result.success(null);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("setInterstitialAd".equals(call.method)) {
            boolean show = call.argument("show");
            // Copies the flag into appOpenShown, so the next onPause sets needAppOpenAd to the
            // opposite of show.
            appOpenShown = show;
            result.success(null);
        } else {
            result.error("noMethod", "no method", null);
        }
    }

    public final void handleAppCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Sends the whole task to the background without finishing the activity.
        if ("moveTaskToBack".equals(call.method)) {
            try {
                moveTaskToBack(true);
                result.success(null);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if (call.method.equals("getSystemLocale")) {
            getSystemLocale(call, result);
        } else {
            result.error("noMethod", "no method", null);
        }
    }

    public final void handleVpnCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("initVpn".equals(call.method)) {
            initVpn(result);
        } else if ("pingStart".equals(call.method)) {
            handlePingStart(call, result);
        } else if ("pingStop".equals(call.method)) {
            handlePingStop(result);
        } else if ("connect".equals(call.method)) {
            connect(call, result);
        } else if ("disconnect".equals(call.method)) {
            // A disconnect is refused while a connect or init is still awaiting its asynchronous
            // reply.
            if (connecting) {
                result.error("inAction", "in action", null);
            } else {
                vpnManager.disconnect();
                result.success(true);
            }
        } else if ("getRemoteAddress".equals(call.method)) {
            try {
                result.success(vpnManager.getRemoteAddress());
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("setPassIps".equals(call.method)) {
            // Replies true without reading any argument.
            result.success(true);
        } else if ("setVpnMode".equals(call.method)) {
            try {
                // The argument is unboxed from Integer, so a missing or non-integer "mode" throws
                // and is reported as "callExp".
                int m = call.argument("mode");
                vpnManager.setVpnMode(m);
                result.success(true);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("changeConnectMode".equals(call.method)) {
            try {
                int m = call.argument("mode");
                vpnManager.changeConnectMode(m);
                result.success(true);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("setAutoStopDelay".equals(call.method)) {
            try {
                int s = call.argument("seconds");
                Log.i("SellaNixVPN", "setAutoStopDelay seconds: " + s);
                // The native return value is only logged; Dart receives true whatever it is.
                int r = vpnManager.setAutoStopDelay(s);
                Log.i("SellaNixVPN", "setAutoStopDelay result: " + r);

                result.success(true);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("getLogFilePath".equals(call.method)) {
            try {
                result.success(getLogDir());
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else if ("getVpnStatus".equals(call.method)) {
            try {
                result.success(vpnStatus);
            } catch (Exception e) {
                result.error("callExp", "", null);
            }
        } else {
            result.error("noMethod", "no method", null);
        }
    }

    /**
     * Only one connect may be in flight at a time. The reply is deferred until permission is
     * resolved in onActivityResult.
     */
    public final void connect(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (connecting) {
            result.error("inAction", "in action", null);
        } else {
            connecting = true;
            vpnConfig = new VpnClientConfig();
            vpnConfig.appName = "SellaNixVPN";
            vpnConfig.ssServer = call.argument("ss_server");
            vpnConfig.cdnRouter = call.argument("cdn_router");
            vpnConfig.uid = call.argument("uid");
            vpnConfig.token = call.argument("passwd");
            vpnConfig.deviceId = call.argument("device_id");
            vpnConfig.skipIps = call.argument("skip_ips");
            vpnConfig.skipDomains = call.argument("skip_domains");
            vpnConfig.forceSkipIps = call.argument("force_skip_ips");
            vpnConfig.forceSkipDomains = call.argument("force_skip_domains");
            // UDP is turned off only when enable_udp is exactly 0. Any other value, a non-integer,
            // or an absent argument leaves the config default unchanged.
            if (call.hasArgument("enable_udp")) {
                try {
                    int udp = call.argument("enable_udp");
                    if (udp == 0) {
                        vpnConfig.enableUdp = false;
                        Log.i("SellaNixVPN", "disable udp");
                    }
                } catch (Exception ignored) {
                }
            }
            // The disallow list is always empty here; only the allow list comes from Dart.
            vpnConfig.disallowVpnApps = new ArrayList<>();
            vpnConfig.allowVpnApps = call.argument("allow_vpn_apps");

            // The mode arrives as a string. For example, "2" gives vpnMode 2, while null or
            // non-numeric text fails to parse and keeps the config default.
            String mode = call.argument("mode");
            try {
                vpnConfig.vpnMode = Integer.parseInt(mode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            vpnConfig.enableDebug = call.argument("enable_debug");
            if (vpnConfig.enableDebug) {
                Log.i("SellaNixVPN", "enable vpn debug");
            }
            vpnConfig.logPath = getLogDir();
            // Stored before prepare because the direct-call branch below answers it synchronously.
            pendingResult = result;
            // prepare returns an Intent when user consent is still needed and null when it has
            // already been granted. The null case reuses onActivityResult with RESULT_OK, so both
            // paths share one start routine.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 0, null);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }
        }
    }

    /**
     * If the SDK is ready, replies with the cached status at once. Otherwise it parks the reply
     * until onSocksInited answers with the socks status, and connecting blocks connect and
     * disconnect in the meantime.
     */
    public final void initVpn(@NonNull MethodChannel.Result result) {
        if (connecting) {
            result.error("inAction", "in action", null);
        } else if (sdkReady) {
            result.success(vpnStatus);
        } else {
            connecting = true;
            pendingResult = result;
        }
    }

    /**
     * Root of the app-specific external files directory. It is shared as the JNI log directory,
     * the VPN log path, and the getLogFilePath reply.
     */
    public final String getLogDir() {
        return getExternalFilesDir("").getAbsolutePath();
    }

    public final void getSystemLocale(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Returns only the language part of the current locale, for example "en", not the region.
        result.success(getResources().getConfiguration().locale.getLanguage());
    }

    public final void handlePingStart(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String groups = call.argument("groups");
        String cdnRouter = call.argument("cdn_router");
        // UDP defaults to on and is turned off only by an integer enable_udp equal to 0, as in
        // connect.
        boolean enableUdp = true;
        try {
            if (call.hasArgument("enable_udp")) {
                int v = call.argument("enable_udp");
                if (v == 0) {
                    enableUdp = false;
                    Log.i("SellaNixVPN", "ping disable udp");
                }
            }
        } catch (Exception ignored) {
        }
        // Replies immediately; the measurements arrive later through onPingResult.
        pingManager.startPing(groups, cdnRouter, enableUdp);
        result.success(true);
    }

    public final void handlePingStop(@NonNull MethodChannel.Result result) {
        pingManager.stopPing();
        result.success(true);
    }

    /**
     * Sends a map keyed groupId, score and rtt to Dart's "pingResult" handler; the server name is
     * not included.
     */
    public final void sendPingResult(String group, int score, int rtt) {
        Map<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("groupId", group);
        argumentsMap.put("score", score);
        argumentsMap.put("rtt", rtt);
        vpnSdkChannel.invokeMethod("pingResult", argumentsMap);
    }

    public final void sendVpnStatus(int status, int code) {
        Map<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("status", status);
        argumentsMap.put("code", code);
        vpnSdkChannel.invokeMethod("vpnStatus", argumentsMap);
    }

    public final void sendSpeedStatus(int up, int down) {
        Map<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("up", up);
        argumentsMap.put("down", down);
        vpnSdkChannel.invokeMethod("speedStatus", argumentsMap);
    }

    @Override
    public void onVpnStatus(int status, int code) {
        Log.i("SellaNixVPN", "vpn status:" + status + " code:" + code);
        // vpnStatus is updated on the calling thread right away, while the Dart notification is
        // posted to the main looper.
        vpnStatus = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendVpnStatus(status, code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSpeedStatus(int up, int down) {
        // Speed figures are forwarded unchanged; exceptions from the channel are only printed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendSpeedStatus(up, down);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPingResult(String group, String server, int score, int rtt) {
        // The server argument is dropped; Dart receives only group, score and rtt.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPingResult(group, score, rtt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSocksInited(int status) {
        Log.i("SellaNixVPN", "vpn socks inited:" + status);
        // Status is cached before posting, so a getVpnStatus call made before the runnable runs
        // already sees it.
        vpnStatus = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                sdkReady = true;
                // Whichever request is still pending, typically from initVpn, is answered with the
                // socks status. Dart then also receives a vpnStatus event with code 0.
                if (connecting) {
                    connecting = false;
                    MethodChannel.Result r = pendingResult;
                    pendingResult = null;
                    if (r != null) {
                        r.success(status);
                    }
                }
                try {
                    sendVpnStatus(status, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
