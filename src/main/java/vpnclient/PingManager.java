/*
 * Wraps the native core's pinging. init prepares the core and registers this object for its status
 * reports. startPing turns the groups text into the list the core expects. Each report the core
 * makes is passed on to the PingResultCallback, if one is set. Calls go init first, then startPing
 * and stopPing as often as needed, then release.
 */
package vpnclient;

import com.sellanix.vpn.sdk.SellaNixJni;

import java.util.ArrayList;
import java.util.List;

import vpnutil.PingStatusCallback;

/**
 * Pings the servers of the groups through the native core. Groups come as text, each group
 * written as name=host:port and the groups separated by commas, for example
 * "us1=203.0.113.5:443,jp1=198.51.100.7:443".
 */
public class PingManager implements PingStatusCallback {
    private PingResultCallback callback = null;

    public void init() {
        SellaNixJni.getInstance().pingInit();
        // From here on the core reports to onPingStatus on this object, so a callback set later
        // still receives every result that follows.
        SellaNixJni.getInstance().setPingStatusCallback(this);
    }

    public void setCallback(PingResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The core's list holds cdnRouter, then enableUdp, then one name=host:port entry a group.
     */
    public void startPing(String groups, String cdnRouter, boolean enableUdp) {
        List<Object> list = new ArrayList<>();
        list.add(cdnRouter);
        list.add(enableUdp);
        for (String group : groups.split(",")) {
            // Blank pieces are dropped, so "a=h:1, ,b=h:2," gives cdnRouter, enableUdp, "a=h:1",
            // "b=h:2". A null groups throws NullPointerException at split.
            if (!group.trim().isEmpty()) {
                list.add(group.trim());
            }
        }
        SellaNixJni.getInstance().pingStart(list);
    }

    public void stopPing() {
        SellaNixJni.getInstance().pingStop();
    }

    public void release() {
        // Stopping comes before pingUninit, so the core is never uninitialised with a ping still
        // running from here.
        stopPing();
        SellaNixJni.getInstance().pingUninit();
    }

    @Override
    public void onPingStatus(String group, String server, int statCode, int delay) {
        // The field is read once, so the null check and the call see the same listener.
        PingResultCallback cb = callback;
        if (cb != null) {
            cb.onPingResult(group, server, statCode, delay);
        }
    }
}
