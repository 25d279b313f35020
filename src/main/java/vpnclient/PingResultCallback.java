/*
 * Receives each server's ping outcome as PingManager passes it on.
 */
package vpnclient;

public interface PingResultCallback {
    void onPingResult(String group, String server, int score, int rtt);
}
