package org.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the apps' tests share: a new phone for each test, files, taps and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class Apps {
    Phone phone;

    @Before
    public void newPhone() {
        phone = new Phone();
    }

    static File write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    static File write(File f, String text) throws IOException {
        return write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) {
        byte[] b = Launcher.readAll(f);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The game log: what the app, the touch controls and the host wrote. */
    String log() {
        return String.valueOf(read(Diag.file(phone.app)));
    }

    /** The first view showing the text, on the screen or in the open dialog. */
    View find(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View hit = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        return hit != null ? hit : find(phone.top.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** A user's tap on what shows the text; then the phone runs on a little. */
    void tap(String text) {
        View v = find(text);
        if (v == null) {
            throw new AssertionError("not on the screen: " + text + "\n" + phone.screen());
        }
        v.performClick();
        phone.run(100);
    }

    /** The pause menu's rows, as it draws them. */
    static String rows(Gamepad pad) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < pad.menuN(); i++) {
            rows.add(pad.menuLabel(i));
        }
        return rows.toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void button(int which) {
        dialog().getButton(which).performClick();
        phone.run(100);
    }

    void item(int index) {
        shadowOf(dialog()).clickOnItem(index);
        phone.run(100);
    }

    /** The system's picker answers the activity's last request with the uri. */
    Intent picked(Activity activity, Uri uri) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        phone.run(300);
        return asked;
    }

    /** Runs the phone until the condition holds, for at most ten seconds of its time. */
    void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            phone.run(50);
        }
    }
}
