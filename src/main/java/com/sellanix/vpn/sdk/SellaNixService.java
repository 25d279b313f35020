/*
 * Runs the VPN as an Android VpnService controlled through a Messenger. Bound clients send
 * numbered requests (status query, start, stop, mode changes, auto-stop), and the native client's
 * status reports are re-sent to the same handler as message 5, so state changes are all handled on
 * the main thread where the handler was created. startVpn builds the tun interface, hands its
 * descriptor and settings to the native client through SellaNixJni, and starts DNS polling;
 * stopTunnel undoes all of that. The state field, guarded by stateLock, tracks the lifecycle, and
 * visible changes are announced by broadcasts that report transitional states 4 and 5 as 1.
 */
package com.sellanix.vpn.sdk;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import ioutil.StreamUtils;
import vpnutil.DnsServerProvider;
import vpnutil.Logger;

public class SellaNixService extends VpnService implements SellaNixJni.ConnectionCallback {
    /**
     * Set by establish in startVpn; its descriptor number goes into tunSpec, and stopTunnel closes
     * and clears it.
     */
    private ParcelFileDescriptor tunFd = null;

    private int state = 0; // 0:停止状态，1:断开状态, 2:在工作状态, 3:异常状态,4:启动状态，5:正在停止
    /**
     * Code from the last status report; reset to 0 when a start begins and after stopVpn tears
     * down.
     */
    private int errorCode = 0;
    /**
     * Guards state and errorCode; every path releases it before calling stopTunnel or
     * broadcastStatus.
     */
    private ReentrantLock stateLock = new ReentrantLock();

    //计时器 到指定时间就停止
    private Timer autoStopTimer = null;
    private TimerTask autoStopTask = null;

    private Timer dnsCheckTimer = null;
    private TimerTask dnsCheckTask = null;

    private DnsServerProvider dnsServerProvider;
    private String dnsServers;

    /**
     * Binder returned from onBind; onConnectionStatus sends through it too, so native reports
     * queue behind pending requests.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Makes init run only on the first start of this service object, so later requests' logPath
     * values are ignored.
     */
    private boolean logInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();

        dnsServerProvider = new DnsServerProvider(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system if killed; all control arrives through the bound Messenger.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }





    @Override
    public void onDestroy() {

        stopTunnel();
        SellaNixJni.getInstance().uninit();

        super.onDestroy();
    }

    /**
     * Folds starting (4) and stopping (5) into 1, the same mapping broadcastStatus uses, so
     * clients only ever see 0 to 3.
     */
    private int getState() {
        int ret = 0;

        stateLock.lock();
        ret = state;
        stateLock.unlock();

        if (ret == 4 || ret == 5)
            ret = 1;

        return ret;
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            handleRequest(msg);
        }
    }

    private void handleRequest(Message msg) {

        // Request codes: 1 status query, 2 start, 3 stop, 4 change vpn mode, 5 status report, 6
        // auto-stop timer, 7 change connect mode.
        switch (msg.what) {
            case 1: {
                // A missing replyTo makes send throw a NullPointerException, which the empty catch
                // swallows.
                Messenger replyTo = msg.replyTo;
                Message reply = Message.obtain(null, 1);
                Bundle extra = new Bundle();
                extra.putInt("state", getState());
                extra.putInt("code", errorCode);
                extra.putString("remote_ip", SellaNixJni.getInstance().getRemoteIp());
                extra.putLong("speed", SellaNixJni.getInstance().getSpeed());

                reply.setData(extra);
                try {
                    replyTo.send(reply);
                } catch (Exception e) {
                }
            }
            break;
            case 2: {
                startVpn(msg);
            }
            break;
            case 3:
                stopVpn();
                break;
            case 4: {
                stateLock.lock();
                // Mode changes are forwarded only while working (2); otherwise the request is
                // logged and return leaves handleRequest.
                if (state != 2) {
                    Logger.error("vpn service not working:" + state);
                    stateLock.unlock();
                    return;
                }
                stateLock.unlock();

                Bundle data = msg.getData();
                int vpnMode = data.getInt("vpnMode");
                Logger.info("vpn change mode:" + vpnMode);
                SellaNixJni.getInstance().changeVpnMode(vpnMode);
            }
            break;
            case 5: {// status reported by the native library
                Bundle data = msg.getData();
                if (data == null)
                    break;

                // The -1 default marks a message without a state, which is ignored.
                int s = data.getInt("state", -1);
                int c = data.getInt("code", 0);
                if (s < 0)
                    break;
                stateLock.lock();
                state = s;
                errorCode = c;
                // The failure flag is read under the lock, then teardown runs outside it; state
                // stays 3, which both startVpn and stopVpn accept later.
                boolean failure = (state == 3);
                stateLock.unlock();

                if (failure) {
                    stopTunnel();
                }

                // Every accepted report is rebroadcast, a failure only after the tunnel is torn
                // down.
                broadcastStatus();

            }
            break;
            case 6: {
                Bundle data = msg.getData();
                if (data == null)
                    break;

                // scheduleAutoStop treats 0 or less as cancel only, so a request without "sec"
                // clears any pending auto-stop.
                int sec = data.getInt("sec", 0);
                stateLock.lock();
                try {
                    if (state != 2) {
                        Logger.warn("set auto stop, bad state:" + state);
                    } else {
                        scheduleAutoStop(sec);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stateLock.unlock();
                }
            }
            break;
            case 7: {
                stateLock.lock();
                // Same guard as the vpn mode change: only forwarded while state is 2.
                if (state != 2) {
                    Logger.error("vpn service not working:" + state);
                    stateLock.unlock();
                    return;
                }
                stateLock.unlock();

                Bundle data = msg.getData();
                int connectMode = data.getInt("connectMode");
                Logger.info("vpn change connect mode:" + connectMode);
                SellaNixJni.getInstance().changeConnectMode(connectMode);
            }

        }

    }

    /**
     * Starts the tunnel with the settings carried in the message.
     *
     * @param msg
     */
    private void startVpn(Message msg) {
        // allowVpnApps must be present, because its size is read inside the try below; a null list
        // ends in the catch path, which tears down and reports 0.
        Bundle data = msg.getData();
        String logPath = data.getString("logPath");
        if (!logInitialized) {
            SellaNixJni.getInstance().init(logPath, "");
            logInitialized = true;
        }

        String server = data.getString("ssServer");
        String cdnRouter = data.getString("cdnRouter");
        String uid = data.getString("uid");
        String token = data.getString("token");
        String deviceId = data.getString("deviceId");
        String appName = data.getString("appName");

        boolean enableDebug = data.getBoolean("enableDebug");
        boolean enableUdp = data.getBoolean("enableUdp");
        int connectMode = data.getInt("connectMode");

        String skipIps = "";
        String skipDomains = "";
        String forceSkipIps = "";
        String forceSkipDomains = "";

        // The four skip lists arrive as descriptors; readDescriptorText reads each fully and
        // closes it, and a missing one keeps the empty default.
        ParcelFileDescriptor fd = data.getParcelable("skipIps");
        if (fd != null)
            skipIps = readDescriptorText(fd);
        fd = data.getParcelable("skipDomains");
        if (fd != null)
            skipDomains = readDescriptorText(fd);
        fd = data.getParcelable("forceSkipIps");
        if (fd != null)
            forceSkipIps = readDescriptorText(fd);
        fd = data.getParcelable("forceSkipDomains");
        if (fd != null)
            forceSkipDomains = readDescriptorText(fd);

        ArrayList<String> allowVpnApps = data.getStringArrayList("allowVpnApps");
        ArrayList<String> disallowVpnApps = data.getStringArrayList("disallowVpnApps");

        int vpnMode = data.getInt("vpnMode");

        // Any state other than stopped (0) or failed (3) may still have a tunnel, so it is torn
        // down through state 5 and announced as 0 before the new start.
        stateLock.lock();
        cancelAutoStop();
        if (state == 0 || state == 3) {
        } else {
            state = 5;
            stateLock.unlock();

            stopTunnel();

            stateLock.lock();
            state = 0;
            stateLock.unlock();

            this.broadcastStatus();
            // Re-taken so the single unlock below matches both branches.
            stateLock.lock();
        }

        this.errorCode = 0;
        // Broadcast as 1, so clients see disconnected until a status report arrives through case
        // 5.
        state = 4;
        stateLock.unlock();

        this.broadcastStatus();

        Logger.info("start vpn");
        try {
            // Stored so the periodic DNS check compares against the list the native client was
            // started with.
            dnsServers = collectDnsServers();

            Builder builder = new Builder();
            // The tun uses MTU 1500, the same value put into tunSpec, and a default route
            // capturing all IPv4 traffic; the DNS address set below is the one collectDnsServers
            // filters out.
            builder.setSession(appName).setMtu(1500).addAddress("26.26.26.2", 24);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("26.26.26.3");

            // A non-empty allow list limits the VPN to those packages and the deny list is
            // skipped, because the Builder does not allow both kinds on one interface.
            for (int i = 0, n = allowVpnApps.size(); i < n; i++) {
                builder.addAllowedApplication(allowVpnApps.get(i));
            }

            if (allowVpnApps.size() == 0) {
                // 白名单列表为空则使用黑名单
                for (int i = 0, n = disallowVpnApps.size(); i < n; i++) {
                    builder.addDisallowedApplication(disallowVpnApps.get(i));
                }

                // Only in deny-list mode is this app's own package excluded; in allow mode it is
                // tunnelled only if listed.
                builder.addDisallowedApplication(getPackageName());
            }

            Logger.info("start tun");
            // establish returns null when VPN permission has not been granted or was revoked, so
            // getFd below throws and the catch path resets state.
            this.tunFd = builder.establish();

            StringBuilder sb = new StringBuilder();
            // tunSpec is descriptor number, colon, MTU; a descriptor of 42 gives "42:1500".
            sb.append(tunFd.getFd()).append(":").append(1500);

            Logger.info("start tun:" + sb);
            // Registered before start, so reports raised during start already reach
            // onConnectionStatus.
            SellaNixJni.getInstance().setSellaNixConnectionCallback(this);

            VpnClientConfig config = new VpnClientConfig();
            config.ssServer = server;
            config.cdnRouter = cdnRouter;
            config.uid = uid;
            config.token = token;
            config.deviceId = deviceId;
            config.skipIps = skipIps;
            config.skipDomains = skipDomains;
            config.forceSkipIps = forceSkipIps;
            config.forceSkipDomains = forceSkipDomains;
            config.tunSpec = sb.toString();
            config.vpnMode = vpnMode;
            config.dnsServers = dnsServers;
            config.enableUdp = enableUdp;
            config.connectMode = connectMode;

            Logger.debug("dnsserver:" + config.dnsServers);

            if (enableDebug) {
                SellaNixJni.getInstance().enableLogConsole();
            }
            SellaNixJni.getInstance().start(getApplicationContext(), config);
            startDnsCheck();

            /**
             * A stop may have been requested while starting; clean up here.
             */
            stateLock.lock();
            if (state == 5) {
                stateLock.unlock();
                stopTunnel();
                stateLock.lock();
                //状态设置成停止
                state = 0;
            }
            stateLock.unlock();

        } catch (Exception e) {
            // Any failure here, such as missing permission, a null list or a native error, tears
            // down whatever was built and reports stopped (0).
            Logger.error(e.getMessage());
            e.printStackTrace();

            stopTunnel();

            stateLock.lock();
            state = 0;
            stateLock.unlock();
            broadcastStatus();
        }
    }

    /**
     * Ignores an already stopped service. States 1 to 4 are torn down through 5 and end at 0 with
     * the code cleared, while 5 only rebroadcasts; the teardown path sends no broadcast itself,
     * but the auto-stop task follows with broadcastStatus.
     */
    private void stopVpn() {
        stateLock.lock();
        if (state == 0) {
            stateLock.unlock();
            return;
        }
        cancelAutoStop();

        if (state == 1 || state == 4 || state == 2 || state == 3) {
            state = 5;
            stateLock.unlock();

            stopTunnel();

            stateLock.lock();
            state = 0;
            errorCode = 0;
            stateLock.unlock();
        } else {
            stateLock.unlock();
            this.broadcastStatus();
        }
    }

    /**
     * Timers are cancelled first so no DNS update or auto-stop fires during teardown, and the
     * callback is cleared before stop so the client's final reports no longer reach the handler;
     * the tun descriptor is closed last.
     */
    private void stopTunnel() {
        Logger.info("do stop");

        cancelAutoStop();
        cancelDnsCheck();

        dnsServers = "";
        SellaNixJni.getInstance().setSellaNixConnectionCallback(null);
        try {
            SellaNixJni.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (Exception e) {

            }
            tunFd = null;
        }
    }

    /**
     * Joins system DNS servers with commas, skipping null, empty, IPv6 (anything with a colon) and
     * the tun's own DNS address; entries A, empty, an IPv6 address and B give "A,B". Any exception
     * yields "".
     */
    private String collectDnsServers() {
        try {
            StringBuilder sb = new StringBuilder();
            String[] dns_arr = dnsServerProvider.getAddresses();
            for (int i = 0; i < dns_arr.length; ++i) {
                if (dns_arr[i] != null && !dns_arr[i].isEmpty()
                        && dns_arr[i].indexOf(":") < 0
                        && !dns_arr[i].equals("26.26.26.3")) {
                    if (sb.length() > 0)
                        sb.append(",");
                    sb.append(dns_arr[i]);
                }
            }
            return sb.toString();
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Never touches state directly: it packs the report into message 5 so it is applied on the
     * handler's thread.
     */
    @Override
    public void onConnectionStatus(int state, int code) {
        try {
            Message msg = Message.obtain(null, 5);
            Bundle b = new Bundle();
            b.putInt("state", state);
            b.putInt("code", code);
            msg.setData(b);
            this.messenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any pending auto-stop. sec * 1000 is int math: above 2147483 seconds it wraps
     * negative, Timer.schedule throws IllegalArgumentException, and case 6 prints it.
     */
    private void scheduleAutoStop(int sec) {
        cancelAutoStop();
        if (sec <= 0)
            return;
        Logger.info("set auto stop, sec:" + sec);
        autoStopTask = new TimerTask() {
            public void run() {
                // Stops on the main thread, where the requests and the core's status are handled.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Logger.info("auto stop");
                    stopVpn();
                    broadcastStatus();
                });
            }
        };
        autoStopTimer = new Timer();
        // A fresh Timer thread per schedule; cancelAutoStop ends it.
        autoStopTimer.schedule(autoStopTask, sec * 1000);
    }

    private void startDnsCheck() {
        cancelDnsCheck();
        Logger.info("start dns check");
        // Runs on the Timer thread every 5 s after a first 5 s delay and calls updateDnsServer
        // only when the list differs from the last one sent.
        dnsCheckTask = new TimerTask() {
            public void run() {
                String dns = collectDnsServers();
                if (!dns.equals(dnsServers)) {
                    dnsServers = dns;
                    SellaNixJni.getInstance().updateDnsServer(dnsServers);
                }
            }
        };
        dnsCheckTimer = new Timer();
        dnsCheckTimer.schedule(dnsCheckTask, 5000 /* 5 seconds */, 5000);
    }

    private void cancelAutoStop() {
        if (autoStopTimer == null)
            return;
        // Timer.cancel drops scheduled runs, but an auto-stop already posted to the main looper
        // still executes.
        autoStopTimer.cancel();
        autoStopTimer = null;
        autoStopTask = null;
    }

    private void cancelDnsCheck() {
        if (dnsCheckTimer == null)
            return;
        dnsCheckTimer.cancel();
        dnsCheckTimer = null;
        dnsCheckTask = null;
    }

    private void broadcastStatus() {
        int s = state;
        // Same mapping as getState, so broadcasts and status replies agree.
        if (s == 4 || s == 5) {
            s = 1;
        }

        try {
            Intent intent = new Intent();
            intent.setAction("sellanix_stat_msg");
            intent.putExtra("state", s);
            intent.putExtra("code", errorCode);
            intent.putExtra("remote_ip", SellaNixJni.getInstance().getRemoteIp());

            Logger.info("notify vpn status:" + s);
            this.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.warn(e.getMessage());
            e.printStackTrace();
        }
    }

    private String readDescriptorText(ParcelFileDescriptor parcelFileDescriptor) {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            // Always closes both the stream and the descriptor, so the caller's descriptor is used
            // up; a read error gives "".
            return StreamUtils.readString(istream, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e1) {
            }
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception e1) {
            }
        }
    }
}
