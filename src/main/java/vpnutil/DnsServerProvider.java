/*
 * Collects the DNS server addresses of every network the ConnectivityManager knows, using the
 * Context given at construction. The result is an array of address text, in network order.
 */
package vpnutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsServerProvider {
    private final Context context;

    public DnsServerProvider(Context context) {
        this.context = context;
    }

    /**
     * The DNS server addresses of the device's networks, as text.
     */
    public String[] getAddresses() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> addresses = new ArrayList<>();
        for (Network network : cm.getAllNetworks()) {
            LinkProperties properties = cm.getLinkProperties(network);
            // A network can go away between getAllNetworks and this lookup; getLinkProperties then
            // returns null and the network is skipped.
            if (properties == null) {
                continue;
            }
            for (InetAddress dns : properties.getDnsServers()) {
                // Duplicates are kept, so two networks sharing a resolver each add it. With no
                // networks the array is empty.
                addresses.add(dns.getHostAddress());
            }
        }
        return addresses.toArray(new String[0]);
    }
}
