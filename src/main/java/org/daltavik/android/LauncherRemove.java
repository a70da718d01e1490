package org.daltavik.android;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.daltavik.android.Launcher.Game;

/**
 * Removing a game from the phone, from its screen or from the dialog of a game without a host;
 * {@link Removal} does the file work. Package-visible, like {@link LauncherSaves}.
 */
final class LauncherRemove {

  final Launcher launcher;

  LauncherRemove(final Launcher launcher) {
    this.launcher = launcher;
  }

  /** The remove section of a game's screen. */
  View rows(final Game game) {
    final LinearLayout box = new LinearLayout(launcher);
    box.setOrientation(LinearLayout.VERTICAL);
    final TextView head = launcher.caps("Remove");
    head.setPadding(0, launcher.px(18), 0, launcher.px(6));
    box.addView(head);
    box.addView(launcher.saves.row("Remove from this phone", "Deletes the game's files (" + size(game) +
        ") from this phone. Its save stays.", "Remove…", new Runnable() { public void run() { ask(game); } }));
    return box;
  }

  /** Asks before removing; a running game is closed first. */
  void ask(final Game game) {
    new android.app.AlertDialog.Builder(launcher, LauncherSaves.DIALOG)
        .setTitle("Remove " + game.name + "?")
        .setMessage(game.name + "'s files (" + size(game) + ") leave this phone. Its save and its settings stay.")
        .setPositiveButton("Remove", new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface d, int w) {
            launcher.saves.whenClosed(game, "remove it", new Runnable() { public void run() { remove(game); } });
          } })
        .setNegativeButton("Cancel", null).show();
  }

  void remove(final Game game) {
    if (!Removal.remove(game.dir, launcher.internal, game.id)) {
      launcher.toast(game.name + " couldn't be removed: its folder can't be moved");
      return;
    }
    launcher.showGames();
    launcher.toast(game.name + " was removed from this phone");
  }

  static String size(final Game game) {
    return String.format(java.util.Locale.ROOT, "%.1f GB", game.bytes / 1073741824.0);
  }
}
