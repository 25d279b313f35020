package x1;

public interface VpnCallback {
    void onPingResult(String group, String ip, int port, int count);
}
