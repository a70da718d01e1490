/*
 * Checks Play from the launcher: the settings file it writes, the game it starts, switching
 * between games, intents that open or play a game, and the self test. play() drives the panel's
 * Play past the first-start dialog and returns the top activity. The tests then read launcher.txt
 * in the game folder, the host lines in the log, and what runningGame() reports.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;

/** Play from DroidPlay, and the game screen it starts. */
public class LauncherPlayTest extends Launchers {

    /** The game screen, started by Play from the game's panel past the first-start warning. */
    GameActivity play() {
        // The panel must already be open; the positive button passes the first-start warning, and
        // two seconds let the game screen come up.
        tap("Play");
        button(AlertDialog.BUTTON_POSITIVE);
        phone.run(2000);
        return (GameActivity) phone.top;
    }

    @Test
    public void playWritesTheSettingsAndTheHostGetsThemWithEnvTxtWinning() throws Exception {
        File dir = game(A, nacp("Forest Tale", 0, null));
        // DM_PAD_INSET is set both in defaults.txt and in env.txt, so the test can see which one
        // reaches the host.
        write(new File(dir, "defaults.txt"), "DM_AUDIO_PACE=game\nDM_PAD_INSET=0.1\n");
        write(new File(dir, "RomFS.img"), "DMROMFS1");
        write(new File(phone.ext, "env.txt"), "DM_PAD_INSET=0.5\n");
        panel(A);
        SeekBar size = (SeekBar) ((ViewGroup) ((ViewGroup) find("Touch control size").getParent().getParent()).getChildAt(1)).getChildAt(0);
        // Progress 4 is expected to be kept as 0.80 and written to launcher.txt.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 4, true);
        tap("Play");
        // The first Play on a game shows this warning before anything starts.
        assertEquals("The first start takes a minute or two", shadowOf(dialog()).getTitle().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        phone.run(2000);
        assertTrue(phone.top instanceof GameActivity);
        String written = read(new File(dir, "launcher.txt"));
        assertTrue(written.contains("DM_PAD_SCALE=0.80\n"));
        // launcher.txt holds the choices made in the panel, not the values from defaults.txt.
        assertFalse(written.contains("DM_PAD_INSET"));
        assertTrue(log(), log().contains("host: " + A + " loaded, DM_ROMFS=fd:"));
        // The DM_ROMFS value ends in :0:8, matching the eight bytes written to RomFS.img above.
        assertTrue(log(), log().contains(":0:8\n"));
        // The host gets 0.5 from env.txt over 0.1 from defaults.txt.
        assertTrue(log(), log().contains("host: DM_PAD_INSET=0.5\n"));
        assertTrue(log(), log().contains("gamepad: touch controls shown (2D, size 80%, inset 50%, height 0%)"));
        assertEquals(0.8f, Gamepad.view.scaleSet, 0f);
    }

    @Test
    public void playOnTheRunningGameBringsItBackAndAnotherAsksToSwitch() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        game(B, nacp("Sky Garden", 0, null));
        Launcher launcher = panel(A);
        GameActivity running = play();
        // runningGame() reports A while its screen is in the back.
        assertEquals(A, launcher.runningGame());
        Gamepad.view.toLauncher();
        phone.run(100);
        assertSame(launcher, phone.top);
        tap("Play");
        // Play on the running game brings back the same activity instead of starting a new one.
        assertSame(running, phone.top);
        Gamepad.view.toLauncher();
        phone.run(100);
        tap("All games");
        assertTrue(phone.screen().contains("Resume Forest Tale"));
        ((android.view.View) find("Sky Garden").getParent()).performClick();
        tap("Play");
        button(AlertDialog.BUTTON_POSITIVE);
        // Play on the other game goes past its own first-start warning and then asks before
        // leaving the running game.
        assertEquals("Switch games?", shadowOf(dialog()).getTitle().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        phone.run(1000);
        assertTrue(phone.top instanceof GameActivity);
        assertEquals(B, launcher.runningGame());
        // The switch writes B's launcher.txt, which starts with the settings-screen header.
        assertTrue(read(new File(phone.ext, "games/" + B + "/launcher.txt")).startsWith("# written by the settings screen"));
    }

    @Test
    public void anIntentOpensAGamesScreenOrPlaysIt() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        panel(A);
        assertTrue(phone.screen().contains("Forest Tale\n0.0 GB\nPlay"));
        // The game extra alone opens the panel; adding play starts the game.
        launcher(new Intent().putExtra("game", A).putExtra("play", true));
        phone.run(1000);
        assertTrue(phone.top instanceof GameActivity);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Forest Tale prepares its shaders"));
        // An id with no game folder gets a toast, and nothing starts.
        launcher(new Intent().putExtra("game", "0100FFFF00000000"));
        assertEquals("The game 0100FFFF00000000 is not on this phone, or this app has no host for it",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSelfTestChecksTheTouchControlsOfTheFirstHost() throws Exception {
        // Only a host is set up, with no game folder, and the self test is expected to start the
        // game screen for it.
        phone.hosts(A);
        launcher();
        tap("Run the self test");
        phone.run(3000);
        assertTrue(phone.top instanceof GameActivity);
        // The (?s) flag lets .* run across the log's lines.
        assertTrue(log(), log().matches("(?s).*gamepad check: \\d+ checks, 0 failed.*"));
        assertFalse(log(), log().contains("FAILED"));
    }
}
