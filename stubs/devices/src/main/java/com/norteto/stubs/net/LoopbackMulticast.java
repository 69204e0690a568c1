// Not a stand-in: sets up the loopback device so that the discovery stand-ins (multicast groups
// joined on lo) and the plugins' discovery meet on 127.0.0.1. Needs root; touches only lo.
package com.norteto.stubs.net;

import java.io.IOException;

public final class LoopbackMulticast {

    private LoopbackMulticast() {
    }

    /** {@code ip link set lo multicast on} and {@code ip route replace <group>/32 dev lo} for each group. */
    public static void route(String... groups) throws IOException, InterruptedException {
        run("ip", "link", "set", "lo", "multicast", "on");
        for (String g : groups) {
            run("ip", "route", "replace", g + "/32", "dev", "lo");
        }
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed");
        }
    }
}
