// Stand-in for the TUN device: VpnService.Builder needs the kernel's VPN support, which the host
// (Robolectric) does not have. This shadow keeps the builder's configuration and, when the app is
// prepared (VpnService.prepare gives null), establishes a descriptor of its own: an open file.
package com.supervip.vpn.host;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration of the last interface established, null before the first. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;
    /** How many interfaces were established since the last reset. */
    public static volatile int establishCount;

    @RealObject
    private VpnService.Builder realBuilder;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public PendingIntent configureIntent;
    public ParcelFileDescriptor descriptor;

    public static void reset() {
        lastEstablished = null;
        establishCount = 0;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    /**
     * Takes any address and prefix length; the platform throws IllegalArgumentException for an
     * invalid one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    /**
     * Routes are not checked either, while the platform rejects an invalid one.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
        return realBuilder;
    }

    /**
     * Changes nothing here; on a device it lets apps bypass the VPN.
     */
    @Implementation
    protected VpnService.Builder allowBypass() {
        return realBuilder;
    }

    /** Like the device: a package that is not installed is refused. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /** Null when the app is not prepared, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            // The descriptor is a temporary file, so writes land in it and no packets flow
            // anywhere.
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastEstablished = this;
        establishCount++;
        return descriptor;
    }
}
