package org.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The game's screen: loads the game's host, libdmhost_<ID>.so in the app's native library
 * folder, and shows the touch controls over it. Started by the launcher (extras "game" and
 * "selftest") in the game's own process, it first hands the host the game's settings through the
 * process environment; started by a game app's GameStart, that has set them in this process.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        String id = getIntent().getStringExtra("game");
        try {
            if (id != null) {
                settings(id, getIntent().getBooleanExtra("selftest", false));
            } else {
                // A game app carries the one host of its game.
                List<String> ids = Launcher.hosts(this);
                id = ids.isEmpty() ? null : ids.get(0);
            }
            System.load(new File(getApplicationInfo().nativeLibraryDir, "libdmhost_" + id + ".so").getPath());
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(Launcher.TAG, "game: " + e);
            Toast.makeText(this, "The game can't start: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Gamepad.start(this);
    }

    /** The game's settings, for the host: env.txt wins, then launcher.txt, then the game's
        defaults.txt; its game data as DM_ROMFS; in self-test mode, the touch controls' check. */
    void settings(String id, boolean selftest) throws Exception {
        Diag.install(this);
        File ext = getExternalFilesDir(null);
        if (ext == null) {
            ext = getFilesDir();
        }
        File dir = new File(ext, "games/" + id);
        // Each file overwrites the one before it, so the one read last wins.
        for (File keys : new File[] {new File(dir, "defaults.txt"), new File(dir, "launcher.txt"), new File(ext, "env.txt")}) {
            for (Map.Entry<String, String> entry : Launcher.readKeys(keys).entrySet()) {
                Os.setenv(entry.getKey(), entry.getValue(), true);
            }
        }
        File romfs = new File(dir, GameStart.ROMFS);
        if (romfs.isFile()) {
            int fd = ParcelFileDescriptor.open(romfs, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
            Os.setenv("DM_ROMFS", "fd:" + fd + ":0:" + romfs.length(), true);
        }
        if (selftest) {
            Os.setenv("DM_PAD_TEST", "1", true);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent back) {
        // The pause menu's Vulkan driver asks for a Turnip driver under GameStart.PICK_DRIVER.
        if (request == GameStart.PICK_DRIVER && result == RESULT_OK && back != null && back.getData() != null) {
            GameStart.copyTurnipPicked(this, back.getData());
        }
    }
}
