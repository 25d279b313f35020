/*
 * Receives the native core's ping status for each server of a group.
 */
package vpnutil;

public interface PingStatusCallback {
    void onPingStatus(String group, String server, int statCode, int delay);
}
