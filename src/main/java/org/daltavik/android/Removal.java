package org.daltavik.android;

import java.io.File;
import java.util.regex.Pattern;

// File work for removing a game: its folder leaves the games list at
// once by a rename inside games/, then it and its shader cache are
// deleted off the UI thread.  Its save and its settings stay.
final class Removal {

    // The name of a game's folder: its title id, 16 hex digits in
    // either case, as Launcher.scan accepts it.
    static final Pattern ID = Pattern.compile("[0-9A-Fa-f]{16}");
    // What a removed folder is renamed to; scan never lists it.
    static final String GONE = ".removed-";

    // Takes the game off the list and deletes its files on a thread of
    // their own; false if its folder couldn't be moved.
    static boolean remove(File dir, File internal, String id) {
        File gone = new File(dir.getParentFile(), GONE + dir.getName() + "-" + System.currentTimeMillis());
        if (!dir.renameTo(gone)) return false;
        new Thread(() -> {
            Saves.deleteTree(gone);
            Saves.deleteTree(new File(internal, "cache/" + id));
        }, "removal").start();
        return true;
    }

    // Deletes what removals left unfinished, quietly.
    static void sweep(File games) {
        File[] kids = games.listFiles();
        if (kids == null) return;
        for (File f : kids)
            if (f.getName().startsWith(GONE)) Saves.deleteTree(f);
    }
}
