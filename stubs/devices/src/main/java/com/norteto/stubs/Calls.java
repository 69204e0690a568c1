// Part of the stand-ins: records the calls a plugin makes on its callbacks, for the tests that drive a
// plugin against a stand-in device.
package com.norteto.stubs;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public final class Calls {

    private Calls() {
    }

    /** Records every call as {method name, args...}. */
    public static <T> T recorder(Class<T> type, List<Object[]> into) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object[] call = new Object[a == null ? 1 : a.length + 1];
            call[0] = m.getName();
            if (a != null) {
                System.arraycopy(a, 0, call, 1, a.length);
            }
            into.add(call);
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    /** Waits for a call starting with these values; null matches any. */
    public static Object[] await(List<Object[]> from, long ms, Object... call) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(50)) {
            for (Object[] c : from) {
                int i = 0;
                while (i < call.length && i < c.length && (call[i] == null || call[i].equals(c[i]))) {
                    i++;
                }
                if (i == call.length) {
                    return c;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no call " + Arrays.toString(call));
            }
        }
    }
}
