/*
 * Stand-in for the process environment, which Robolectric lacks (Os.setenv does nothing and
 * Os.getenv gives null): GameStart and GameActivity hand the host its settings through it, and the
 * host stand-in reads them back. Robolectric's own shadow of the rest of libcore.io.Linux stays.
 */
package org.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowEnv extends ShadowLinux {
    static final Map<String, String> ENV = new LinkedHashMap<>();

    @Implementation
    protected String getenv(String name) {
        synchronized (ENV) {
            return ENV.get(name);
        }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (ENV) {
            if (overwrite || !ENV.containsKey(name)) {
                ENV.put(name, value);
            }
        }
    }

    @Implementation
    protected String[] environ() {
        synchronized (ENV) {
            List<String> all = new ArrayList<>();
            for (Map.Entry<String, String> e : ENV.entrySet()) {
                all.add(e.getKey() + "=" + e.getValue());
            }
            return all.toArray(new String[0]);
        }
    }

    /** A new process for each test. */
    @Resetter
    public static void reset() {
        synchronized (ENV) {
            ENV.clear();
        }
    }
}
