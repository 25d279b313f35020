package vpnclient;

public interface VpnCallback {
    void onPingResult(String group, String ip, int port, int count);
}
