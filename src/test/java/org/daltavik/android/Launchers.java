package org.daltavik.android;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The DroidPlay tests' games: folders as the desktop packer leaves them. */
public abstract class Launchers extends Apps {
    static final String A = "0100AAAA00000000", B = "0100BBBB00000000";

    /** A game folder with the host for it installed. */
    File game(String id, byte[] nacp) throws IOException {
        File dir = new File(phone.ext, "games/" + id);
        write(new File(dir, "code/main.fixups.tsv"), "# RENDER_SCALE\t1\n");
        if (nacp != null) {
            write(new File(dir, "control.nacp"), nacp);
        }
        phone.hosts(id);
        return dir;
    }

    /** A control.nacp: the first title, the language bits and the display version. */
    static byte[] nacp(String title, int languages, String version) {
        byte[] b = new byte[0x4000];
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, 768, t.length);   // the second language's title; the first is empty
        for (int i = 0; i < 4; i++) {
            b[12332 + i] = (byte) (languages >> (8 * i));
        }
        if (version != null) {
            byte[] v = version.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(v, 0, b, 12384, v.length);
        }
        return b;
    }

    Launcher launcher(Intent intent) {
        return phone.start(Launcher.class, intent);
    }

    Launcher launcher() {
        return launcher(new Intent(Intent.ACTION_MAIN));
    }

    /** The game's panel, opened as the pause menu's save row opens it. */
    Launcher panel(String id) {
        return launcher(new Intent().putExtra("game", id));
    }
}
