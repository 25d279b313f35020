/*
 * Passes each message unchanged to SellaNixJni's vlog, with one of the core's four level
 * constants. Nothing is formatted, filtered or buffered here.
 */
package vpnutil;

import com.sellanix.vpn.sdk.SellaNixJni;

/**
 * Writes through the native core's log, the file in the folder that SellaNixJni.init was given.
 */
public class Logger {
    public static void debug(String msg) {
        SellaNixJni.getInstance().vlog(SellaNixJni.DEBUG, msg);
    }

    public static void info(String msg) {
        SellaNixJni.getInstance().vlog(SellaNixJni.INFO, msg);
    }

    public static void warn(String msg) {
        SellaNixJni.getInstance().vlog(SellaNixJni.WARN, msg);
    }

    public static void error(String msg) {
        SellaNixJni.getInstance().vlog(SellaNixJni.ERROR, msg);
    }
}
