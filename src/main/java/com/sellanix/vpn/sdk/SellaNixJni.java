/*
 * Wraps the native library in a process-wide singleton: the static block loads it once, callers
 * get the shared object from getInstance and drive the tunnel and ping functions through its
 * native methods. Status and ping results come back through the static onSellaNixStatus and
 * onPingStatus, which forward to whichever callbacks are registered on the current instance.
 * cbLock serializes those deliveries against the setters, so a callback is never replaced while it
 * is running. After deInstance, reports are dropped until getInstance creates a new instance.
 */
package com.sellanix.vpn.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import vpnutil.PingStatusCallback;

public class SellaNixJni {

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    /**
     * Read directly by the static report methods; while it is null, every report is silently
     * dropped.
     */
    private static SellaNixJni instance = null;

    private ConnectionCallback connectionCallback = null;
    private ReentrantLock cbLock = new ReentrantLock();

    private PingStatusCallback pingCallback = null;

    static {
        // A load failure is only logged, so the class still initializes but any later native call
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("sellanix");
        } catch (Throwable ex) {
            Log.e("sellanix", "load sellanix err!");
        }
    }

    public static SellaNixJni getInstance() {
        if (instance == null) {
            instance = new SellaNixJni();
        }
        return instance;
    }

    public static void deInstance() {
        // Stops the native client first; once instance is null, onSellaNixStatus and onPingStatus
        // return without delivering anything.
        if (instance != null) {instance.stop();}
        instance = null;
    }

    /**
     * Init library.
     *
     * @param logPath Log save folder.
     */
    public native void init(String logPath,
                            String privateFolder);

    /**
     * 反初始化vpn。
     */
    public native void uninit();

    public native void vlog(int level,
                            String msg);
    /**
     * Enable printing detail log to the terminal.
     */
    public native void enableLogConsole();

    /**
     * Start vpn client
     */
    public native void start(Context ctx, VpnClientConfig config);

    /**
     * Stop vpn client.
     */
    public native void stop();

    /**
     * Check the vpn speed.
     */
    public native long getSpeed();

    /**
     * Get the remote ip of vpn.
     */
    public native String getRemoteIp();

    /**
     * Update dns server when network changed.
     */
    public native void updateDnsServer(String dns);

    public native void changeVpnMode(int vpnMode);

    public native void changeConnectMode(int connectMode);

    /**
     * Static so it needs no reference: it looks up the current instance on each call. The lock is
     * held for the whole callback, so a setter called meanwhile waits until the callback returns,
     * and any exception from the callback is swallowed here.
     */
    public static void onSellaNixStatus(int state, int code) {
        SellaNixJni jni = SellaNixJni.instance;
        if (jni == null) return;
        jni.cbLock.lock();
        try {
            if (jni.connectionCallback != null) {
                jni.connectionCallback.onConnectionStatus(state, code);
            }
        } catch (Exception ex) {
        } finally {
            jni.cbLock.unlock();
        }
    }

    public static void onPingStatus(String group, String server, int statCode, int delay) {
        SellaNixJni jni = SellaNixJni.instance;
        if (jni == null) return;
        jni.cbLock.lock();
        try {
            if (jni.pingCallback != null) {
                jni.pingCallback.onPingStatus(group, server, statCode, delay);
            }
        } catch (Exception ex) {
        } finally {
            jni.cbLock.unlock();
        }
    }


    public static interface ConnectionCallback {
        public void onConnectionStatus(int state, int code);
    }

    /**
     * Takes cbLock, so it waits for any delivery in progress; passing null, as stopTunnel does,
     * ends status delivery.
     */
    public void setSellaNixConnectionCallback(ConnectionCallback callback) {
        cbLock.lock();
        this.connectionCallback = callback;
        cbLock.unlock();
    }

    public void setPingStatusCallback(PingStatusCallback cb) {
        cbLock.lock();
        pingCallback = cb;
        cbLock.unlock();
    }

    public native void pingInit();
    public native void pingUninit();
    public native void pingStart(List<Object> groups);
    public native void pingStop();
    public native void pingGroups(String ips, String domains, boolean lockLocalIP);
}
