/*
 * Stand-in for io.avm.r7.s, an obfuscated outside component that GameStart.onCreate calls first
 * with the activity. Its caller shows nothing of what it does, so this is the class with that one
 * static method, and nothing else: it does nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) {
    }
}
