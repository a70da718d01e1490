/*
 * Stand-in for ParcelFileDescriptor.detachFd, which throws under Robolectric: GameStart and
 * GameActivity hand the host the game data as a descriptor's number. It gives that number.
 */
package org.daltavik.android;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetach extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return fd.getInt(getFileDescriptor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
