package vpnutil;

public interface VpnCallback {
    void onPingStatus(String group, String superior, int statCode, int delay);
}
