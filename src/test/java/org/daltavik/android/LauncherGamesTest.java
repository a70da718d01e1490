/*
 * Checks the launcher's games list, a game's settings panel, removing a game, the app with no
 * game, and the static helpers that parse control.nacp and key files. Games are made with game(),
 * which takes either raw nacp bytes or null, and hosts are the libdmhost_ libraries in phone.lib.
 * Panel choices are read back from the launcher_ preferences of each game. Removal is waited on
 * with until(), so checks made after it see the finished result.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** DroidPlay's games list and a game's settings panel. */
public class LauncherGamesTest extends Launchers {

    @Test
    public void listsTheGameFoldersWithNameVersionAndSize() throws Exception {
        game(A, nacp("Forest Tale", 0, "1.2.0"));
        // A game folder with no nacp, so the list shows its id, and a game.json whose romfs_bytes
        // give the size.
        write(new File(game(B, null), "game.json"), "{\"romfs_bytes\": 3500000000}");
        new File(phone.ext, "games/0100CCCC00000000").mkdirs();   // no code/main.fixups.tsv
        launcher();
        String screen = phone.screen();
        // The folder with no fixups file is left out of the count, which is why three folders make
        // two games.
        assertTrue(screen, screen.contains("ON THIS PHONE · 2 GAMES"));
        assertTrue(screen, screen.contains("Forest Tale\n1.2.0 · 0.0 GB"));
        // 3,500,000,000 bytes divided by 1,073,741,824 is about 3.26, shown as 3.3 GB.
        assertTrue(screen, screen.contains(B + "\n3.3 GB"));
    }

    @Test
    public void anEmptyPhoneSaysSo() {
        launcher();
        assertTrue(phone.screen().contains("No games on this phone yet"));
    }

    @Test
    public void aGameWithoutAHostIsDimmedAndOffersRemove() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        // Deleting the host library leaves the game's files in place but gives it nothing to run.
        new File(phone.lib, "libdmhost_" + A + ".so").delete();
        launcher();
        ViewGroup tile = (ViewGroup) find("Update the app from your computer").getParent();
        // The tile's first child is drawn at 0.45 alpha to mark the missing host.
        assertEquals(0.45f, tile.getChildAt(0).getAlpha(), 0f);
        tile.performClick();
        // Clicking the dimmed tile explains the missing library by its file name, and the neutral
        // button then asks to remove the game.
        assertTrue(phone.screen().contains("no host for it yet (libdmhost_" + A + ".so)"));
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Remove Forest Tale?", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void thePanelOffersWhatTheGameAndPhoneHaveAndKeepsChoicesPerGame() throws Exception {
        // The nacp bits give the game's languages; defaults.txt then picks French and turns on the
        // fewer-plants switch, while env.txt holds DM_RUMBLE.
        File dir = game(A, nacp("Forest Tale", 0b11011, null));
        write(new File(dir, "defaults.txt"), "DM_VK_MESH_LEAVE_OUT=1\nDM_LANG=fr\n");
        write(new File(phone.ext, "env.txt"), "DM_RUMBLE=0\n");
        Launcher launcher = panel(A);
        String screen = phone.screen();
        for (String row : new String[] {"Game language\nFrench", "Render scale", "Keep the GPU clock up",
                "Fewer plants (faster)", "Set in env.txt: DM_RUMBLE=0", "Reset to tested defaults"}) {
            assertTrue(row + " in\n" + screen, screen.contains(row));
        }
        assertTrue(((Switch) ((ViewGroup) find("Fewer plants (faster)").getParent().getParent()).getChildAt(1)).isChecked());
        // A key that env.txt sets is shown as set there, and its switch in the panel is disabled.
        assertFalse(((ViewGroup) find("Game rumble").getParent().getParent()).getChildAt(1).isEnabled());
        tap("Docked");
        SeekBar size = (SeekBar) ((ViewGroup) ((ViewGroup) find("Touch control size").getParent().getParent()).getChildAt(1)).getChildAt(0);
        // The listener is called directly because the shadow does not move the bar; progress 4 is
        // expected to be kept as 0.80.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 4, true);
        Map<String, ?> kept = phone.app.getSharedPreferences("launcher_" + A, 0).getAll();
        assertEquals("1", kept.get("DM_OPMODE"));
        assertEquals("0.80", kept.get("DM_PAD_SCALE"));
        // The reset empties the game's preferences, and DM_OPMODE goes back to 0 from the Docked
        // choice of 1.
        tap("Reset to tested defaults");
        assertTrue(phone.app.getSharedPreferences("launcher_" + A, 0).getAll().isEmpty());
        assertEquals("0", launcher.chosen.get("DM_OPMODE"));
    }

    @Test
    public void removingAGameTakesItsFilesAndLeavesItsSave() throws Exception {
        File dir = game(A, nacp("Forest Tale", 0, null));
        write(new File(phone.app.getFilesDir(), "saves/" + A + "/progress.bin"), "save");
        write(new File(phone.app.getFilesDir(), "cache/" + A + "/pipeline.cache"), "cache");
        panel(A);
        tap("Remove…");
        button(AlertDialog.BUTTON_POSITIVE);
        // Polls until the cache folder is gone; the other checks come after it so that they see
        // the finished removal.
        until(() -> !new File(phone.app.getFilesDir(), "cache/" + A).exists());
        assertFalse(dir.exists());
        assertEquals(0, new File(phone.ext, "games").list().length);
        // The save under files/saves is expected to stay while the game folder and the cache go.
        assertTrue(new File(phone.app.getFilesDir(), "saves/" + A + "/progress.bin").isFile());
        assertEquals("Forest Tale was removed from this phone", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("No games on this phone yet"));
    }

    @Test
    public void whatAnInterruptedRemovalLeftIsSweptAtTheNextStart() throws Exception {
        // A folder named with the Removal.GONE prefix is what a cut-off removal leaves; the
        // launcher start should delete it and keep B.
        File left = write(new File(phone.ext, "games/" + Removal.GONE + A + "-1/code/main.fixups.tsv"), "x");
        game(B, null);
        launcher();
        until(() -> !left.exists());
        assertFalse(new File(phone.ext, "games/" + Removal.GONE + A + "-1").exists());
        assertTrue(new File(phone.ext, "games/" + B).isDirectory());
    }

    @Test
    public void anAppWithNoGameSaysSo() {
        // The launcher tests' app has no game asset, so GameStart is expected to say so instead of
        // starting.
        phone.start(GameStart.class, new android.content.Intent());
        assertTrue(phone.screen(), phone.screen().contains("This app holds no game (assets/game/game.json)"));
    }

    @Test
    public void controlNacpGivesTitleVersionAndLanguages() throws Exception {
        byte[] raw = nacp("Forest Tale", 0b101, "1.0");
        assertEquals("Forest Tale", Launcher.title(raw, "id"));
        assertEquals("1.0", Launcher.displayVersion(raw));
        // A 100-byte array of zeros holds no title, so the given id comes back, and no version
        // comes back as null.
        assertEquals("id", Launcher.title(new byte[100], "id"));
        assertNull(Launcher.displayVersion(new byte[100]));
        // A compressed title block: a 2-byte length, then raw deflate.
        byte[] block = new byte[24576];
        System.arraycopy("Packed".getBytes(), 0, block, 0, 6);
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(block);
        deflater.finish();
        byte[] packed = new byte[4096];
        // Raw deflate, with no zlib header since nowrap is true, written after two bytes kept for
        // the length.
        int n = deflater.deflate(packed, 2, packed.length - 2);
        // The length is stored low byte first: 300 bytes, for example, would be stored as 44 then
        // 1.
        packed[0] = (byte) n;
        packed[1] = (byte) (n >> 8);
        assertEquals("Packed", Launcher.title(packed, "id"));
        // Languages: bit 0 and bit 2 give American English and Japanese.
        game(A, raw);
        Launcher launcher = panel(A);
        Launcher.Setting lang = null;
        for (Launcher.Setting s : launcher.settings) if (s.key.equals("DM_LANG")) lang = s;
        // With bits 0 and 2 the choices are en-US and ja, and the first one becomes the default.
        assertEquals("[en-US, ja]", java.util.Arrays.toString(lang.values));
        assertEquals("en-US", lang.def);
    }

    @Test
    public void readKeysTakesTheLastOfAKeyAndSkipsComments() throws Exception {
        File f = write(new File(phone.ext, "env.txt"), "# c\r\nA=1\r\n=x\nB=a=b\nA=2\nnot a key\n");
        // Comment and keyless lines are skipped, CRLF ends are handled, a value splits only at the
        // first '=', and a later A replaces the earlier one.
        assertEquals("{A=2, B=a=b}", Launcher.readKeys(f).toString());
        // A missing file gives an empty map rather than an error.
        assertTrue(Launcher.readKeys(new File(phone.ext, "none.txt")).isEmpty());
    }
}
