package org.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The game log of this process, in the app's own files: what GameStart, the touch controls and
 * the host write while a game runs. Share log hands it to the system's share sheet.
 */
final class Diag {

    static File file(Context context) {
        return new File(context.getFilesDir(), "game.log");
    }

    /** Starts the log: it says which app, version and when, takes the stack trace of an uncaught
        exception before the process dies, and the host writes to it through DM_LOG. */
    static void install(Context context) {
        final File log = file(context);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = null;
        }
        write(log, context.getPackageName() + " " + version + ", log started " + new Date() + "\n", false);
        try {
            Os.setenv("DM_LOG", log.getAbsolutePath(), true);
        } catch (Exception e) {
            Log.w(Launcher.TAG, "log: " + e);
        }
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            write(log, "Crashed on " + thread.getName() + ": " + trace, true);
            if (before != null) {
                before.uncaughtException(thread, error);
            }
        });
    }

    /** Appends the text as given. */
    static void log(Context context, String text) {
        write(file(context), text, true);
    }

    /** Offers the log's text to the system's share sheet. */
    static void share(Context context) {
        byte[] text = Launcher.readAll(file(context));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " log")
                .putExtra(Intent.EXTRA_TEXT, text == null ? "" : new String(text, StandardCharsets.UTF_8));
        context.startActivity(Intent.createChooser(send, "Share log"));
    }

    static void write(File log, String text, boolean append) {
        try (FileOutputStream out = new FileOutputStream(log, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(Launcher.TAG, "log: " + e);
        }
    }
}
