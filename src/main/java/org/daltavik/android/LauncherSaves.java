package org.daltavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.daltavik.android.Launcher.Game;
import org.daltavik.android.Saves.Found;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Saves on a game's screen: export a game's save as a zip, import one from a zip, a folder or
 * what the computer sent, and put back the saves kept before an import or by Back up saves.
 * Package-visible; everything a save needs from the launcher comes in {@link #launcher}.
 */
final class LauncherSaves {

  final Launcher launcher;

  LauncherSaves(final Launcher launcher) {
    this.launcher = launcher;
  }


  final static int DIALOG = android.R.style.Theme_DeviceDefault_Dialog_Alert;
  final static String SEEN = "import_seen_", PREF = "save_for";
  /**
   * These request codes let result() tell its own picker answers from other activity results.
   */
  final static int EXPORT = 21, IMPORT_FILE = 22, IMPORT_FOLDER = 23;

  volatile boolean busy;
  android.app.AlertDialog progress;
  /** The folder an import is reading from, the staging folder or the computer's folder. */
  File source;
  /** Whether {@link #source} came from the computer, to remember a handled one so it isn't offered again. */
  boolean computer;

  File saves() { return new File(launcher.internal, "saves"); }

  File backups() { return new File(launcher.ext, "backups"); }

  /** Where a picked zip or folder is copied to before its saves are looked for. */
  File staging() { return new File(launcher.internal, "import-staging"); }

  android.content.ContentResolver cr() { return launcher.getContentResolver(); }

  boolean hasSave(final String id) {
    // A save counts when either the game's folder or its "_device" folder holds files.
    return Saves.hasFiles(new File(saves(), id)) || Saves.hasFiles(new File(saves(), id + "_device"));
  }


  /** The save section of a game's screen: export it, import one, or put back an earlier one. */
  View rows(final Game game) {
    final LinearLayout box = new LinearLayout(launcher);
    box.setOrientation(LinearLayout.VERTICAL);
    final TextView head = launcher.caps("Save");
    head.setPadding(0, launcher.px(18), 0, launcher.px(6));
    box.addView(head);
    box.addView(row("Export save", "A zip of the save, to keep, or to take to another phone or an emulator.", "Export…",
        new Runnable() { public void run() { export(game); } }));
    box.addView(row("Import save", "From a zip or a folder: a DroidPlay export, Ryujinx's or a yuzu-family emulator's save folder, JKSV, EdiZon, Checkpoint, or a PC port's. The save here is kept first.", "Import…",
        new Runnable() { public void run() { importAsk(game); } }));
    box.addView(row("Earlier saves", "The saves kept before an import, and Back up saves' copies.", "Restore…",
        new Runnable() { public void run() { restoreAsk(game); } }));
    return box;
  }

  View row(final String title, final String body, final String action, final Runnable run) {
    final LinearLayout r = new LinearLayout(launcher);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setMinimumHeight(launcher.px(48));
    r.setPadding(0, launcher.px(6), 0, launcher.px(6));
    final LinearLayout words = new LinearLayout(launcher);
    words.setOrientation(LinearLayout.VERTICAL);
    words.addView(launcher.text(title, 14, Launcher.TEXT, 400));
    final TextView caption = launcher.text(body, 11, Launcher.TEXT2, 400);
    caption.setPadding(0, launcher.px(2), launcher.px(12), 0);
    caption.setLineSpacing(0, 1.2f);
    words.addView(caption);
    r.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    final TextView b = launcher.pill(action, Launcher.LIFT, Launcher.TEXT);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { if (!busy) { run.run(); } }
    });
    r.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, launcher.px(36)));
    return r;
  }


  /** Runs the step at once, or, while the game is running, offers to close it first and runs
      the step shortly after. */
  void whenClosed(final Game game, final String doing, final Runnable then) {
    // runningGame() may be null; equalsIgnoreCase(null) is false, so the step then runs at once.
    if (game.id.equalsIgnoreCase(launcher.runningGame())) {
      new android.app.AlertDialog.Builder(launcher, DIALOG)
          .setTitle(game.name + " is running")
          .setMessage("Close it to " + doing + "? Progress it has not saved is lost.")
          .setPositiveButton("Close it", new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface d, int w) {
              launcher.endGame();
              // The step is only delayed 600 ms, not held until the game has closed. install()
              // checks again for that reason.
              launcher.ui.postDelayed(then, 600);
            }
          }).setNegativeButton("Cancel", null).show();
    } else {
      then.run();
    }
  }

  /** Remembers which game the picker's answer is for, since the result doesn't carry it. */
  void pick(final Game game, final Intent intent, final int code) {
    // The id is stored before the picker opens, and result() reads it back. A later pick
    // overwrites it.
    launcher.app.edit().putString(PREF, game.id).apply();
    try {
      launcher.startActivityForResult(intent, code);
    } catch (final android.content.ActivityNotFoundException e) {
      info("No file picker", "This phone has no app that picks files: " + e.getMessage());
    }
  }


  void export(final Game game) {
    if (!hasSave(game.id)) {
      info("No save yet", game.name + " has no save on this phone yet: play it until it saves, then export it.");
      return;
    }
    whenClosed(game, "export its save", new Runnable() { public void run() {
      final Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/zip")
          .putExtra(Intent.EXTRA_TITLE, fileName(game.name) + " save " +
              new SimpleDateFormat("yyyy-MM-dd HHmm", java.util.Locale.ROOT).format(new Date()) + ".zip");
      pick(game, i, EXPORT);
    } });
  }

  /** Writes the save as a zip to the place the picker made, on a worker thread. */
  void exportTo(final Game game, final Uri dest) {
    working("Exporting " + game.name + "'s save…", new Runnable() { public void run() {
      // A note riding along inside the zip: it says what the zip holds and how to use it.
      final String note = "DroidPlay save export: " + game.name + " (" + game.id + ")" +
          (game.version != null ? ", version " + game.version : "") + ", " + now() + ".\n\n" +
          "saves/" + game.id + "/ holds the save as the game sees it, and saves/" + game.id +
          "_device/ its device save, for a game that has both. DroidPlay imports this zip as it is " +
          "(the game's screen > Import save). For an emulator, copy the files inside saves/" + game.id +
          "/ into its save folder for this game.\nxattrs.tsv: the files' extended attributes, which " +
          "DroidPlay puts back.\n";
      // On a failed write the document the picker made is deleted, so no broken zip is left behind.
      int n = 0;
      try (java.io.OutputStream out = cr().openOutputStream(dest, "w")) {
        if (out == null) { throw new IOException("the place picked can't be written"); }
        n = Saves.export(launcher.internal, game.id, out, note, XA);
      } catch (final Exception e) {
        Log.w("DroidPlay", "export: " + e);
        // If the document can't be deleted either, the export still reports its first error.
        try { android.provider.DocumentsContract.deleteDocument(cr(), dest); } catch (Exception ignored) { }
        done("Export failed", "The save couldn't be written: " + e.getMessage());
        return;
      }
      // Told only once the stream has closed, since a provider may write the file on close.
      Log.i("DroidPlay", "save of " + game.id + " exported: " + n + " files to " + dest);
      done("Save exported", String.format(java.util.Locale.ROOT,
          "%s's save (%d files) is in %s.", game.name, n, name(dest)));
    } });
  }

  /** Asks whether to import from a zip file or a folder, and opens the picker for it. */
  void importAsk(final Game game) {
    whenClosed(game, "import a save", new Runnable() { public void run() {
      new android.app.AlertDialog.Builder(launcher, DIALOG)
          .setTitle("Import a save for " + game.name)
          .setItems(new String[] { "From a zip file", "From a folder" }, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface d, int which) {
              if (which == 0) {
                pick(game, new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_FILE);
              } else {
                pick(game, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), IMPORT_FOLDER);
              }
            } })
          .setNegativeButton("Cancel", null).show();
    } });
  }

  /** Copies a picked zip or folder into the staging folder, looks for saves in it, and lets the
      user choose one; what can't be read is told as the reason nothing was imported. */
  void staged(final Game game, final Uri source, final boolean tree) {
    working("Reading what you picked…", new Runnable() { public void run() {
      final File staging = staging();
      Saves.deleteTree(staging);
      // Staging is emptied first, so leftovers from an earlier import can't be found as saves.
      staging.mkdirs();
      // The budget is the smaller of 8 GiB (1L << 33 bytes) and a third of the free internal
      // space. With 12 GiB free, it is 4 GiB; with 30 GiB free, it is 8 GiB.
      final long cap = Math.min(1L << 33, launcher.internal.getUsableSpace() / 3);
      String refused = null;
      try {
        refused = tree ? stageFolder(source, staging, cap) : stageFile(source, staging, cap);
      } catch (final Exception e) {
        Log.w("DroidPlay", "import: " + e);
        // This matches the "too big" that copy() throws. String.valueOf turns a null message into
        // "null", so startsWith can't throw.
        refused = String.valueOf(e.getMessage()).startsWith("too big") ?
            "It's bigger than this phone has room for." : "It can't be read: " + e.getMessage();
      }
      if (refused != null) {
        Saves.deleteTree(staging);
        done("Nothing imported", refused);
        return;
      }
      final List<Found> found = Saves.find(staging, game.id, Saves.names(new File(saves(), game.id)),
          Saves.names(new File(saves(), game.id + "_device")));
      // then() runs on the UI thread. It dismisses the progress dialog and clears busy before the
      // choice is shown.
      then(new Runnable() { public void run() { LauncherSaves.this.source = staging(); computer = false; choose(game, found); } });
    } });
  }

  /** Unpacks one picked zip into the staging folder; returns why it can't, or null once it did. */
  String stageFile(final Uri source, final File staging, final long cap) throws IOException {
    // This is one fixed cache file, reused by every import and deleted in the finally whether the
    // import worked or not.
    final File zip = new File(launcher.getCacheDir(), "import.zip");
    final String name = name(source);
    try {
      try (java.io.InputStream in = cr().openInputStream(source)) {
        if (in == null) { throw new IOException("the file can't be opened"); }
        copy(in, zip, cap);
      }
      // The first 8 bytes decide the format. null means an unknown format; any name other than
      // "zip" is a known archive this code can't open.
      final String fmt = Saves.kind(Saves.head(zip, 8));
      if (fmt == null) {
        return name + " isn't a zip. Pick a zip of the save, or the folder that holds its files (From a folder).";
      }
      if (!fmt.equals("zip")) {
        return fmt + " archives can't be opened on a phone: unpack " + name +
            " first (with a file manager app, or on a computer), then import its folder.";
      }
      try {
        Saves.unzip(zip, staging, cap);
      } catch (final IOException e) {
        final String why = String.valueOf(e.getMessage());
        // unzip() reports a compression it can't unpack as "method N". Only that case is turned
        // into advice; any other IOException goes up to staged() as "It can't be read".
        if (why.startsWith("method ")) {
          return name + " is packed with a compression Android can't unpack (" +
              (why.equals("method 9") ? "Deflate64, which Windows uses for big zips" : why) +
              "): unpack it with a file manager app or on a computer, then import its folder.";
        }
        throw e;
      }
    } finally {
      zip.delete();
    }
    return null;
  }

  /** Copies a picked folder's tree into the staging folder, under a folder of its own name. */
  String stageFolder(final Uri source, final File staging, final long cap) throws IOException {
    final String rootId = android.provider.DocumentsContract.getTreeDocumentId(source);
    final String picked = name(android.provider.DocumentsContract.buildDocumentUriUsingTree(source, rootId));
    // A name that can't be a plain folder name is replaced by "picked".
    final String root = picked == null || picked.isEmpty() || picked.contains("/") || picked.startsWith(".") ? "picked" : picked;
    // A one-slot holder, so the copy's running total survives the recursion without a field.
    final long[] left = { cap };
    final int[] count = { 0 };
    walk(source, rootId, new File(staging, root), left, count, 0);
    // count holds only files, so a tree of empty folders is refused as holding no files.
    return count[0] == 0 ? "The folder " + root + " holds no files." : null;
  }

  void walk(final Uri tree, final String id, final File dest, final long[] left, final int[] count, final int depth) throws IOException {
    // Anything deeper than 16 levels is left out silently, and its files don't add to the count.
    if (depth > 16) { return; }  // folders nested deeper than this are left out
    if (!dest.isDirectory() && !dest.mkdirs()) { throw new IOException("can't make " + dest); }
    final String[] cols = { android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
        android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED };
    try (Cursor c = cr().query(android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, id), cols, null, null, null)) {
      if (c == null) { throw new IOException("the folder can't be listed"); }
      while (c.moveToNext()) {
        final String child = c.getString(0), name = c.getString(1), mime = c.getString(2);
        // Names that could step out of the staging folder, and junk files, are skipped.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") ||
            name.contains("/") || Saves.junk(name)) { continue; }
        final File to = new File(dest, name);
        if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          walk(tree, child, to, left, count, depth + 1);
          continue;
        }
        try (java.io.InputStream in = cr().openInputStream(android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, child))) {
          if (in == null) { throw new IOException(name + " can't be opened"); }
          // One budget is shared by the whole tree: each file may use only what earlier files
          // left. With a 100 MB cap and 60 MB already copied, the next file fails with "too big"
          // past 40 MB.
          left[0] -= copy(in, to, left[0]);
        }
        // The picked file's time is carried over only when the provider gives a positive one.
        if (!c.isNull(3) && c.getLong(3) > 0) { to.setLastModified(c.getLong(3)); }
        // Tell how far it got every 50 files.
        if (++count[0] % 50 == 0) {
          say(String.format(java.util.Locale.ROOT, "Reading what you picked… %d files", count[0]));
        }
      }
    }
  }

  /** What's been found: none is told, one goes straight to the confirmation, several are asked
      between. */
  void choose(final Game game, final List<Found> found) {
    if (found.isEmpty()) {
      cleanup();
      info("No save found", "Nothing in " + (computer ? "what your computer sent" : "what you picked") +
          " looks like a save. Pick the folder that holds the save's files, or a zip of it: for an " +
          "emulator, the folder its \"Open save data location\" opens, or the one above it.");
      return;
    }
    if (found.size() == 1) {
      confirm(game, found.get(0));
      return;
    }
    final int n = found.size();
    final String[] rows = new String[n];
    for (int i = 0; i < n; i++) {
      rows[i] = what(found.get(i)) + "\n" + size(found.get(i));
    }
    new android.app.AlertDialog.Builder(launcher, DIALOG)
        .setTitle(computer ? "Which save from your computer, for " + game.name + "?" : "Which save?")
        .setItems(rows, new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int which) { confirm(game, found.get(which)); } })
        .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int w) { cleanup(); } })
        .setCancelable(false).show();
  }

  /** What a game is shown when swapping its save: what was found, what it holds, and what's
      worth knowing before it's done instead of after. */
  void confirm(final Game game, final Found found) {
    // It is another game's save only when the found save names a title ID and that ID differs. An
    // unknown ID gets the milder check below.
    final boolean otherGame = found.titleId != null &&
        !found.titleId.equalsIgnoreCase(game.id);
    final StringBuilder about = new StringBuilder(what(found)).append('\n')
        .append(size(found)).append("\nIt holds: ").append(Saves.top(found.main(), 6)).append('\n');
    if (otherGame) {
      about.append("\nThis is the save of another game: ").append(launcher.nameOf(found.titleId)).append(" (")
          .append(found.titleId).append("). It won't load in ").append(game.name).append(" unless that is the " +
          "same game from another region.\n");
    } else if (found.titleId == null && !found.matched) {
      about.append("\nThese files don't say which game they're from: check that they're ").append(game.name).append("'s.\n");
    }
    if (found.matched) {
      about.append("\nTheir names match ").append(game.name).append("'s save on this phone.\n");
    } else if (found.unmatched) {
      about.append("\nThey share no names with ").append(game.name).append("'s save on this phone, which " +
          "holds ").append(Saves.top(new File(saves(), game.id), 4)).append(".\n");
    }
    if (game.version != null) {
      about.append("\nThe game here is version ").append(game.version).append(": a save from a later update " +
          "may not load.\n");
    }
    about.append('\n').append(hasSave(game.id) ? "The save " + game.name + " has now is kept " +
        "first: Earlier saves > Restore puts it back." : game.name + " has no save on this phone yet.");
    new android.app.AlertDialog.Builder(launcher, DIALOG)
        .setTitle(computer ? "Import this save from your computer?" : "Import this save?")
        .setMessage((computer ? "For " + game.name + ": " : "") + about)
        .setPositiveButton(otherGame ? "Import anyway" : "Import",
            new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int w) { install(game, found, false); } })
        .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int w) { cleanup(); } })
        .setCancelable(false).show();
  }

  /** Keeps the save being replaced in the backups folder, then swaps the found one in. A keep
      that fails leaves the save as it is. */
  void install(final Game game, final Found found, final boolean undo) {
    // This runs on the UI thread after the dialogs, so the game may have been started since. A
    // restore has no staging to clear, so only an import calls cleanup().
    if (game.id.equalsIgnoreCase(launcher.runningGame())) {
      // Checked again here: the game may have been started since the question was asked.
      if (!undo) { cleanup(); }
      info("Nothing imported", game.name + " is running: close it, then try again.");
      return;
    }
    working((undo ? "Putting the save back…" : "Importing the save…"), new Runnable() { public void run() {
      final String dated = new SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.ROOT).format(new Date());
      // The name is the stamp, a dash and the title ID. what() reads that pattern back as "kept
      // when another save was put in".
      final File kept = new File(backups(), dated + "-" + game.id);
      String note = "DroidPlay save backup: " + game.name + " (" + game.id + ")'s save before " +
          (undo ? "a restore" : "an import") + ", " + now() + ".\n" +
          "The game's screen in DroidPlay > Earlier saves > Restore puts it back; so does copying " +
          "this folder to backups/restore/ on the phone.\n";
      boolean wasKept = false;
      try {
        // When keep() returns false, the import goes ahead without a kept copy, and the messages
        // below leave out any mention of one.
        wasKept = Saves.keep(launcher.internal, game.id, kept, note, XA);
      } catch (final IOException e) {
        // Without a copy of the save there is now, nothing is swapped in.
        Saves.deleteTree(kept);
        if (!undo) { cleanup(); }
        done("Nothing imported", "The save " + game.name + " has now couldn't be kept first (" +
            e.getMessage() + "), so it was left as it is. Free some space and try again.");
        return;
      }
      // Whatever happens here, an import's source is cleared afterwards.
      try {
        try {
          Saves.install(launcher.internal, game.id, found, XA);
          Log.i("DroidPlay", "save of " + game.id + (undo ? " restored from " : " imported from ") +
              found.format + " " + found.label + " (" + found.files + " files)" + (wasKept ? "; the one before is in " + kept : ""));
          done(undo ? "Save restored" : "Save imported", game.name + " starts from it next time: " +
              "pick Continue, or load it in the game." + (wasKept ? "\n\nThe save it had is kept: Earlier " +
              "saves > Restore puts it back." : ""));
        } catch (final IOException e) {
          Log.w("DroidPlay", "install: " + e);
          done("Import failed", "The save couldn't be swapped in (" + e.getMessage() +
              ")." + (wasKept ? " The one " + game.name + " had is kept: Earlier saves > Restore " +
              "puts it back." : ""));
        }
      } finally {
        // A failed swap also clears the import's source, so a staged or computer folder is never
        // left for the next look.
        if (!undo) { cleanup(); }
      }
    } });
  }

  /** Deletes what an import read from, the staging folder or the computer's folder. Takes the
      source from the state, so the caller can't clear a different folder than the one just
      imported out of. */
  void cleanup() {
    // The field is cleared before deleting, so a second call, from a Cancel and a finally, finds
    // null and does nothing. incoming() also stays quiet only while this is non-null.
    final File done = source;
    source = null;
    if (done == null) { return; }
    Saves.deleteTree(done);
    // A computer's folder that couldn't be deleted is remembered, so it isn't offered again.
    if (done.exists() && computer) {
      // The marker is written only for a computer's folder that survived the delete. It stores the
      // folder's time, so a folder that changes afterwards is offered again.
      launcher.app.edit().putLong(SEEN + done.getName(), done.lastModified()).apply();
    }
  }


  /** Offers a save the computer put in the import folder, for a game on this phone. A marker is
      kept per folder handled, so one that was offered isn't offered again. */
  void incoming() {
    // Nothing is offered while another save task or import is under way.
    if (busy || source != null) { return; }
    final File[] folders = new File(launcher.ext, "import").listFiles();
    if (folders == null) { return; }
    // Sorting makes the folders come in name order, so the same folder is offered first every
    // time.
    java.util.Arrays.sort(folders);
    final String running = launcher.runningGame();
    for (final File folder : folders) {
      if (!folder.isDirectory() || !folder.getName().matches("(?i)0[1-7][0-9a-f]{14}") ||
          launcher.app.getLong(SEEN + folder.getName(), -1) == folder.lastModified()) { continue; }
      // The name is upper-cased, then compared with equals, so it matches only a game id written
      // in upper case.
      final String id = folder.getName().toUpperCase(java.util.Locale.ROOT);
      // A running game's save is left for later.
      if (id.equalsIgnoreCase(running)) { continue; }
      Game game = null;
      for (final Game g : launcher.scan()) {
        if (g.id.equals(id)) { game = g; }
      }
      if (game == null) { continue; }  // not installed: leave it for when it is
      Log.i("DroidPlay", "a save for " + id + " came from the computer: " + folder);
      // source is set before choose(), so a Cancel or a finished import deletes this very folder
      // through cleanup().
      source = folder;  // read in place, swept only once it's been handled one way or another
      computer = true;
      choose(game, Saves.find(folder, id, Saves.names(new File(saves(), id)),
          Saves.names(new File(saves(), id + "_device"))));
      // One at a time: the rest wait for the next look.
      return;
    }
  }

  /** Lists the game's kept saves and puts the chosen one back. */
  void restoreAsk(final Game game) {
    final List<Found> kept = Saves.kept(backups(), game.id);
    if (kept.isEmpty()) {
      info("No earlier saves", "No saves of " + game.name + " are kept on this phone. An import " +
          "keeps the save it replaces, and Back up saves on the games list keeps every game's.");
      return;
    }
    whenClosed(game, "put a save back", new Runnable() { public void run() {
    final int n = kept.size();
    final String[] rows = new String[n];
    for (int i = 0; i < n; i++) { rows[i] = what(kept.get(i)) + "\n" + size(kept.get(i)); }
    new android.app.AlertDialog.Builder(launcher, DIALOG)
        .setTitle("Put back which save?")
        .setItems(rows, new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int which) {
            final Found found = kept.get(which);
            new android.app.AlertDialog.Builder(launcher, DIALOG)
                .setTitle("Put this save back?")
                .setMessage(what(found) + "\n" + size(found) + "\nIt holds: " +
                    Saves.top(found.main(), 6) + "\n\n" +
                    (hasSave(game.id) ? "The save " + game.name + " has now is kept first." : ""))
                .setPositiveButton("Put it back", new android.content.DialogInterface.OnClickListener() {
                  public void onClick(android.content.DialogInterface d2, int w) { install(game, found, true); } })
                .setNegativeButton("Cancel", null).show();
          } })
        .setNegativeButton("Cancel", null).show();
    } });
  }


  /** The picker's answer; returns whether the request was one of these. */
  boolean result(final int request, final int code, final Intent data) {
    if (request != EXPORT && request != IMPORT_FILE && request != IMPORT_FOLDER) { return false; }
    // A cancelled or empty pick is still ours, so it returns true with nothing done.
    if (code != android.app.Activity.RESULT_OK || data == null || data.getData() == null) { return true; }
    Game game = null;
    final String id = launcher.app.getString(PREF, null);
    for (final Game g : launcher.scan()) {
      // The game is looked up case-insensitively. A game removed while the picker was open gets a
      // toast instead of a task.
      if (g.id.equalsIgnoreCase(id)) { game = g; }
    }
    if (game == null) { launcher.toast("The game " + id + " is no longer on this phone"); return true; }
    if (request == EXPORT) { exportTo(game, data.getData()); } else {
      staged(game, data.getData(), request == IMPORT_FOLDER);
    }
    return true;
  }


  /** Reads the files' user extended attributes into a tab-separated list, and puts them back. */
  final static Saves.Xattrs XA = new Saves.Xattrs() {
    @Override public void read(final File f, final String rel, final StringBuilder tsv) {
      try {
        // Only the "user." namespace is recorded. Each line is rel, a tab, the name, a tab and the
        // value in hex.
        for (final String name : android.system.Os.listxattr(f.getPath())) {
          if (name.startsWith("user.")) {
            tsv.append(rel).append('\t').append(name).append('\t')
                .append(Launcher.hex(android.system.Os.getxattr(f.getPath(), name))).append('\n');
          }
        }
      } catch (final Exception ex) {
        // no extended attributes to read here: the file goes without them
      }
    }
    @Override public void apply(final File dir, final String rel, final File tsv) {
      Launcher.applyXattrs(dir, rel, Launcher.readXattrs(tsv));
    }
  };

  static String what(final Found found) {
    final String fmt;
    switch (found.format) {
      case "DroidPlay": fmt = "A DroidPlay export or backup"; break;
      case "yuzu": fmt = "A yuzu-family emulator's save (yuzu, Citron, Eden, Sudachi…), " + found.label; break;
      case "Ryujinx": fmt = "A Ryujinx save folder, " + found.label; break;
      case "JKSV": fmt = "A JKSV backup, " + found.label; break;
      case "EdiZon": fmt = "An EdiZon backup, " + found.label; break;
      case "Checkpoint": fmt = "A Checkpoint backup, " + found.label; break;
      case "kept":
        // A stamp with a title ID is a copy kept before an import; a bare stamp is from Back up saves
        final String label = found.label;
        // A stamp followed by a title ID is the name install() gives the copy it keeps before an
        // import or restore.
        if (label.matches("\\d{8}-\\d{6}-.+")) {
          fmt = when(label) + ", kept when another save was put in";
        } else if (label.matches("\\d{8}-\\d{6}")) {
          fmt = when(label) + ", from Back up saves";
        } else {
          fmt = label;
        }
        break;
      case "title": fmt = "A save folder named by its title ID"; break;
      default: fmt = found.label.isEmpty() ? "A save, the zip's files" : "A save folder, " + found.label; break;
    }
    // A device save is marked, except among kept copies.
    return found.device == null || found.account != null || found.format.equals("kept") ? fmt : fmt + " (device save)";
  }

  static String size(final Found found) {
    // Below 1 MiB, sizes are rounded up to whole KB: 1 byte shows as 1 KB, 1025 bytes as 2 KB, 0
    // bytes as 0 KB. From 1048576 bytes on, they are shown in MB with one decimal: 1572864 shows
    // as "1.5 MB".
    return String.format(java.util.Locale.ROOT, "%d %s, %s", found.files, found.files == 1 ? "file" : "files",
        found.bytes < 1048576 ? (found.bytes + 1023) / 1024 + " KB" : String.format(java.util.Locale.ROOT, "%.1f MB", found.bytes / 1048576.0)) +
        (found.newest > 0 ? ", last changed " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(found.newest)) : "");
  }

  /** A kept copy's timestamp as a local date and time; anything else is returned as it is. */
  static String when(final String stamp) {
    try {
      return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
          .format(new SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.ROOT).parse(stamp.substring(0, Math.min(15, stamp.length()))));
    } catch (final java.text.ParseException e) {
      return stamp;
    }
  }

  static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new Date()); }

  static String fileName(final String name) {
    // drop the characters a file name can't hold
    return name.replaceAll("[/\\\\:*?\"<>|]", "").trim();
  }

  String name(final Uri uri) {
    try (Cursor c = cr().query(uri, new String[] { android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst()) { return c.getString(0); }
    } catch (final Exception ignored) { }
    // When the provider can't give a display name, the URI's last path segment stands in.
    return uri.getLastPathSegment();
  }

  /** Copies a stream into a file, failing with "too big" once more than the cap has been read.
      Returns how many bytes were copied, for the budget to subtract. */
  static long copy(final InputStream in, final File to, final long cap) throws IOException {
    final byte[] b = new byte[65536];
    // Parent folders are made first, since walk() and stageFile() write into folders that may not
    // exist yet.
    to.getParentFile().mkdirs();
    long copied = 0;
    try (OutputStream out = new java.io.FileOutputStream(to)) {
      int r;
      while ((r = in.read(b)) > 0) {
        copied += r;
        // The check comes before the write, so the file never gets more than cap bytes, and
        // exactly cap bytes still pass. The partly written file is left for the caller to delete.
        if (copied > cap) { throw new IOException("too big"); }
        out.write(b, 0, r);
      }
    }
    return copied;
  }

  /** Runs the task on a worker thread behind a dialog that can't be dismissed; the task's done
      message replaces it. */
  void working(final String msg, final Runnable task) {
    // busy stays true until then() runs on the UI thread. Until then the row buttons and
    // incoming() do nothing.
    busy = true;
    progress = new android.app.AlertDialog.Builder(launcher, DIALOG)
        .setMessage(msg).setCancelable(false).show();
    new Thread(new Runnable() { public void run() {
      try {
        task.run();
      } catch (final RuntimeException e) {
        Log.w("DroidPlay", "saves: " + e);
        done("Something went wrong", String.valueOf(e));
      }
    } }, "saves").start();
  }

  void say(final String msg) {
    // Worker threads call this method, so the dialog is only touched on the UI thread.
    launcher.runOnUiThread(new Runnable() { public void run() {
      if (progress != null) { progress.setMessage(msg); }
    } });
  }

  void then(final Runnable action) {
    launcher.runOnUiThread(new Runnable() { public void run() {
      if (progress != null) {
        try { progress.dismiss(); } catch (final Exception ignored) { }
        progress = null;
      }
      busy = false;
      action.run();
    } });
  }

  void done(final String title, final String msg) {
    then(new Runnable() { public void run() { info(title, msg); } });
  }

  void info(final String title, final String msg) {
    new android.app.AlertDialog.Builder(launcher, DIALOG)
        .setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
  }

}
