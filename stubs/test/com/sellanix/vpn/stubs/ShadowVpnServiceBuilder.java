// Stand-in for the TUN device behind VpnService.Builder (a device Robolectric cannot make):
// establish() hands the VPN one end of a real pipe and keeps the other, which stands for the
// traffic of the device's apps. Registered in src/test/resources/robolectric.properties.
package com.sellanix.vpn.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ParcelFileDescriptor deviceEnd;

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * No checks here, while Android rejects a bad address or prefix length with
     * IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    /** Android asks its package service, which Robolectric lacks, whether the app is installed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Only checks that the package exists, while Android also throws
        // UnsupportedOperationException when allowed and disallowed apps are mixed.
        return addAllowedApplication(packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        deviceEnd = pipe[1];
        return pipe[0];
    }

    /** The device's end of the last TUN made: bytes written here go into the tunnel. */
    public static ParcelFileDescriptor getDeviceEnd() {
        return deviceEnd;
    }
}
