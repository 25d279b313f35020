/*
 * Runs the app side of a Messenger exchange with SellaNixService. attach starts and binds the
 * service, listens for its sellanix_stat_msg broadcasts and starts a one-second poll. Each request
 * method sends one Message whose what code picks the request; replyTo is set so that every reply
 * lands in handleReply on the main looper. Status reaches the listener by two roads, broadcasts
 * and replies, which share lastState, so a reply does not report a state again after a broadcast
 * already did. Sends made while unbound fail, except the start, which is held until the next bind.
 */
package vpnclient;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.sellanix.vpn.sdk.SellaNixService;
import com.sellanix.vpn.sdk.VpnClientConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The client of SellaNixService: it binds and starts the service, sends it requests as messages
 * and hands what it hears back to the status listener.
 */
public class VpnManager {
    public interface VpnStatusListener {
        void onVpnStatus(int status, int code);

        void onSpeedStatus(int up, int down);

        void onSocksInited(int status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every outgoing message carries this. Its Handler runs handleReply on the main thread, where
     * the receiver and the poll also run.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this::handleReply));
    private Context context = null;
    private Messenger service = null;
    private VpnStatusListener listener = null;
    /**
     * A start built while unbound. It is sent after the next bind and dropped by disconnect.
     */
    private Message pendingStart = null;
    /**
     * False from each bind until the first reply arrives; that reply then goes to onSocksInited
     * instead of onVpnStatus.
     */
    private boolean inited = false;
    private int lastState = -1;
    /**
     * Empty until a broadcast or a reply sets it. Either one sets it to null when its data has no
     * remote_ip.
     */
    private String remoteIp = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            inited = false;
            // Sent straight after binding, ahead of any held start; the poll repeats this same
            // message every second.
            send(Message.obtain(null, 1));
            if (pendingStart != null) {
                send(pendingStart);
                // Cleared after sending, so a later rebind does not send the same start a second
                // time.
                pendingStart = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the next bind, sends return false and the poll's messages are dropped; a start
            // made meanwhile is held again.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Recording the state here keeps handleReply from reporting it a second time when a
            // reply carries the same state.
            lastState = intent.getIntExtra("state", 0);
            remoteIp = intent.getStringExtra("remote_ip");
            VpnStatusListener l = listener;
            if (l != null) {
                l.onVpnStatus(lastState, intent.getIntExtra("code", 0));
            }
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            send(Message.obtain(null, 1));
            // Reposts itself whether bound or not, until detach removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public void setStatusListener(VpnStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Starts and binds the service, so that a running VPN outlives the detach, and listens for
     * its status until detach.
     */
    public void attach(Context ctx) {
        // The application context keeps no activity alive, and detach unregisters and unbinds on
        // this same context.
        context = ctx.getApplicationContext();
        Intent intent = new Intent(context, SellaNixService.class);
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("sellanix_stat_msg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the flag is required for a runtime receiver; not exported means only
            // broadcasts from inside the app reach it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        handler.postDelayed(poll, 1000);
    }

    public void detach() {
        // A detach before attach, or a second detach, does nothing.
        if (context == null) {
            return;
        }
        handler.removeCallbacks(poll);
        context.unregisterReceiver(receiver);
        context.unbindService(connection);
        context = null;
        service = null;
    }

    /**
     * Sends the start; while the service is not bound it is held and sent once it is.
     */
    public void startVpn(VpnClientConfig config) {
        Bundle data = new Bundle();
        data.putString("logPath", config.logPath);
        data.putString("ssServer", config.ssServer);
        data.putString("cdnRouter", config.cdnRouter);
        data.putString("uid", config.uid);
        data.putString("token", config.token);
        data.putString("deviceId", config.deviceId);
        data.putString("appName", config.appName);
        data.putBoolean("enableDebug", config.enableDebug);
        data.putBoolean("enableUdp", config.enableUdp);
        data.putInt("connectMode", config.connectMode);
        data.putInt("vpnMode", config.vpnMode);
        data.putStringArrayList("allowVpnApps", config.allowVpnApps);
        data.putStringArrayList("disallowVpnApps", config.disallowVpnApps);
        // Each skip list travels as a descriptor made by carry. A null list, or one that carry
        // could not write, goes as a null descriptor.
        data.putParcelable("skipIps", carry(config.skipIps));
        data.putParcelable("skipDomains", carry(config.skipDomains));
        data.putParcelable("forceSkipIps", carry(config.forceSkipIps));
        data.putParcelable("forceSkipDomains", carry(config.forceSkipDomains));
        Message msg = Message.obtain(null, 2);
        msg.setData(data);
        // send fails while unbound and also when the Messenger throws; in either case the message
        // is held for the next bind.
        if (!send(msg)) {
            pendingStart = msg;
        }
    }

    public void disconnect() {
        // Dropping a held start first means a later bind cannot start a VPN the user has since
        // disconnected. The disconnect itself is lost if the service is unbound.
        pendingStart = null;
        send(Message.obtain(null, 3));
    }

    public void setVpnMode(int vpnMode) {
        sendInt(4, "vpnMode", vpnMode);
    }

    public void changeConnectMode(int connectMode) {
        sendInt(7, "connectMode", connectMode);
    }

    /**
     * @return 0 when the delay was sent to the service, -1 when it is not bound.
     */
    public int setAutoStopDelay(int seconds) {
        // A send that throws also gives -1.
        return sendInt(6, "sec", seconds) ? 0 : -1;
    }

    /**
     * The server address last heard from the service.
     */
    public String getRemoteAddress() {
        return remoteIp;
    }

    private boolean sendInt(int what, String key, int value) {
        Message msg = Message.obtain(null, what);
        // getData creates the bundle on first use, so the value travels with the message. For
        // example, setVpnMode(3) sends what 4 carrying vpnMode=3.
        msg.getData().putInt(key, value);
        return send(msg);
    }

    private boolean send(Message msg) {
        if (service == null) {
            return false;
        }
        msg.replyTo = replyTo;
        try {
            service.send(msg);
            return true;
        } catch (Exception e) {
            // A failure is printed and reported as false, which callers treat the same as being
            // unbound.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A descriptor that carries the text: a file read from its start, deleted once it is open, so
     * that the text needs no reader while it is written.
     */
    private static ParcelFileDescriptor carry(String text) {
        if (text == null) {
            return null;
        }
        try {
            File file = File.createTempFile("skip", ".txt");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                // The descriptor is opened before the finally removes the file's name. If opening
                // fails, the file is deleted all the same and null is returned.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A status reply: speed packs the bytes sent up in its high 32 bits and the bytes received
     * down in its low 32 bits, both since the last reply. The first reply after binding answers
     * onSocksInited; later ones report a changed state to onVpnStatus.
     */
    private boolean handleReply(Message msg) {
        Bundle data = msg.getData();
        int state = data.getInt("state");
        long speed = data.getLong("speed");
        remoteIp = data.getString("remote_ip");
        VpnStatusListener l = listener;
        // With no listener the reply only updates remoteIp. inited and lastState stay as they
        // were, so the first reply after a listener is set still goes to onSocksInited.
        if (l == null) {
            return true;
        }
        // The unsigned shift keeps the sign bit out of up. For example, speed 0x0000001800000064
        // gives up 24 and down 100.
        l.onSpeedStatus((int) (speed >>> 32), (int) speed);
        if (!inited) {
            inited = true;
            // Taking the initial state means a next reply with the same state reports nothing.
            lastState = state;
            l.onSocksInited(state);
        } else if (state != lastState) {
            lastState = state;
            l.onVpnStatus(state, data.getInt("code"));
        }
        // Returning true marks the message as handled by this callback.
        return true;
    }
}
