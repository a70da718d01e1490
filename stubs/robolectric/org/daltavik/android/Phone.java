/*
 * The Android system's part of running the apps under Robolectric, for the tests and the start
 * commands: the app's storage and native library folder, starting the activities the app asks
 * for (as Android would, in the same run), and the game's process listed while it runs. It is not
 * part of the apps.
 */
package org.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public final class Phone {
    /** The host stand-in the build makes. */
    static final File HOST = new File(System.getProperty("dmhost", "target/host/libdmhost.so"));
    static final int GAME_PID = 4242;

    final Application app = RuntimeEnvironment.getApplication();
    final File ext = app.getExternalFilesDir(null);
    final File lib = new File(app.getFilesDir().getParentFile(), "lib");
    /** What the app asked to start that is not one of its activities: the system's and other apps'. */
    final List<Intent> outside = new ArrayList<>();
    final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    /** The activity in front. */
    Activity top;

    /** A new process: its environment is empty. */
    public Phone() {
        ShadowEnv.reset();
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    /** The folder standing for the phone's storage becomes the app's external files. */
    Phone storage(File folder) throws IOException {
        Launcher.copyTree(folder, ext, null, null);
        return this;
    }

    /** Installs the host stand-in as libdmhost_<ID>.so for each game, as an app that carries it. */
    Phone hosts(String... ids) throws IOException {
        for (String id : ids) {
            Launcher.copyFile(HOST, new File(lib, "libdmhost_" + id + ".so"));
        }
        return this;
    }

    /** Starts an activity as Android does, then what it starts in turn. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setComponent(new ComponentName(app, type));
        open(intent);
        T started = type.cast(top);
        run(0);
        return started;
    }

    void open(Intent intent) {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> old = activities.get(name);
        if (old != null && !old.get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            old.newIntent(intent);
            top = old.get();
            return;
        }
        try {
            ActivityController<? extends Activity> started =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            activities.put(name, started);
            top = started.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (name.equals(GameActivity.class.getName())) {
            gameProcess(true);
        }
    }

    /** While GameActivity runs, DroidPlay's game process is listed as running. */
    void gameProcess(boolean on) {
        if (!app.getPackageName().equals("org.daltavik.android")) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> all = new ArrayList<>();
        all.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null));
        if (on) {
            all.add(new ActivityManager.RunningAppProcessInfo(Launcher.GAME_PROCESS, GAME_PID, null));
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(all);
    }

    /** Lets the phone run for about ms: the app's threads, its main looper and its clock, and
        the activities it starts; a killed game process takes its activity along. */
    void run(long ms) {
        do {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(Math.min(ms, 50), java.util.concurrent.TimeUnit.MILLISECONDS);
            ms -= 50;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                ComponentName c = next.getComponent();
                if (c != null && c.getClassName().startsWith("org.daltavik.android.")) {
                    open(next);
                } else {
                    outside.add(next);
                }
            }
            if (ShadowProcess.wasKilled(GAME_PID)) {
                ShadowProcess.clearKilledProcesses();
                ActivityController<? extends Activity> game = activities.remove(GameActivity.class.getName());
                if (game != null) {
                    game.pause().stop().destroy();
                }
                gameProcess(false);
            }
        } while (ms > 0);
    }

    /** The texts on the screen, and an open dialog's. */
    String screen() {
        StringBuilder out = new StringBuilder();
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A screenshot of what a person sees: the activity, the touch controls over it, a dialog. */
    File shot(File png) throws IOException {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (Gamepad.popup != null && Gamepad.popup.isShowing() && Gamepad.view.getContext() == top) {
            Gamepad.view.draw(canvas);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
