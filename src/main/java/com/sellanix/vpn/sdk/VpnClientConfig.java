/*
 * Plain holder for the settings passed to SellaNixJni.start: SellaNixService fills the public
 * fields directly, and each getter returns its field unchanged.
 */
package com.sellanix.vpn.sdk;

import java.util.ArrayList;

public class VpnClientConfig {
    public static final int RETRY_ROUTE = 0;
    public static final int RETRY_SERVER = 1;
    public static final int RETRY_NONE = 2;

    /**
     * appName, logPath, the app lists and enableDebug are never set by SellaNixService, which uses
     * those values itself instead.
     */
    public String appName;
    public String logPath;
    public String ssServer;
    public String cdnRouter;
    public String uid;
    public String token;
    public String deviceId;
    public String skipIps;
    public String skipDomains;
    public String forceSkipIps;
    public String forceSkipDomains;
    public ArrayList<String> allowVpnApps;
    public ArrayList<String> disallowVpnApps;

    // Example: 3:1500
    public String tunSpec;
    public int vpnMode;
    /**
     * Comma-separated IPv4 list from collectDnsServers; it can be empty.
     */
    public String dnsServers;
    public boolean enableDebug;
    /**
     * These defaults matter only if unset; the service always copies both from the request, where
     * a missing key reads as false and 0.
     */
    public boolean enableUdp = true;
    public int connectMode = 0;

    public String getLogPath() {
        return logPath;
    }

    public String getServer() {
        return ssServer;
    }

    public String getCdnRouter() { return cdnRouter; }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSkipIps() {
        return skipIps;
    }

    public String getSkipDomains() {
        return skipDomains;
    }

    public String getForceSkipIps() {
        return forceSkipIps;
    }

    public String getForceSkipDomains() {
        return forceSkipDomains;
    }

    public String getTunSpec() {
        return tunSpec;
    }

    public int getVpnMode() {
        return vpnMode;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public boolean getEnableUdp() {
        return enableUdp;
    }
    public int getConnectMode() {
        return connectMode;
    }

}
