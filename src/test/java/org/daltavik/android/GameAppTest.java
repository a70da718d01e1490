/*
 * Plays a game other than Black Flag to check the shared paths of GameStart and Gamepad. It covers
 * the DLC image copied out of the game data, the general settings given to the host, the pause
 * menu and self-check, the asset listing, the DLC table's bounds, the zip guard, and the dpad and
 * stick geometry. dataWithDlc builds the game data the playing tests use; the other tests call
 * GameStart's static helpers directly or read Gamepad.view after play.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Another game's app: the general paths of GameStart and Gamepad. */
public class GameAppTest extends Games {

    /** The game data with a DLC table at dlc_at: one image of 100 bytes, id 7. */
    File dataWithDlc() throws Exception {
        // The data begins with the header and has a little-endian table at byte 4096: magic, a
        // count of 1, a zero int, then one record with id 7, a zero int, offset 60 and length 100,
        // the offset counted from the table.
        byte[] b = new byte[(int) dataBytes];
        System.arraycopy("DMROMFS1".getBytes(), 0, b, 0, 8);
        ByteBuffer table = ByteBuffer.wrap(b, 4096, (int) dataBytes - 4096).order(ByteOrder.LITTLE_ENDIAN);
        table.put("DMAOCPK1".getBytes()).putInt(1).putInt(0).putInt(7).putInt(0).putLong(60).putLong(100);
        // The image bytes run 0 to 99, so byte 99 of the copied aoc/7.img must be 99.
        for (int i = 0; i < 100; i++) b[4096 + 60 + i] = (byte) i;
        return write(new File(phone.ext, name + ".romfs"), b);
    }

    @Test
    public void theDlcIsCopiedOutOfTheGameDataOnce() throws Exception {
        dataWithDlc();
        play();
        // The host's log shows the data range ending in 0:4096.
        assertTrue(log(), log().contains(":0:4096\n"));
        File image = new File(dir(), "aoc/7.img");
        assertEquals(100, image.length());
        assertEquals(99, Launcher.readAll(image)[99]);
        long copied = image.lastModified();
        // The image's time is moved back 100 s before starting again, so an unchanged time shows
        // it was not copied a second time.
        image.setLastModified(copied - 100_000);
        start();
        until(() -> log().contains("gamepad: touch controls shown"));
        assertEquals(copied - 100_000, image.lastModified());
    }

    @Test
    public void theHostGetsTheGeneralSettingsAndDefaults() throws Exception {
        dataWithDlc();
        play();
        // This game's settings differ from Black Flag's: render scale 0.75 and the 2D touch
        // layout.
        for (String line : new String[] {"host: 01009A1001234000 loaded, DM_ROMFS=fd:", "host: DM_VK_DRIVER=system\n",
                "host: DM_RENDER_SCALE=0.75\n", "host: DM_BRAND=AC4 by examplemaker\n", "gamepad: touch controls shown (2D)"}) {
            assertTrue(line + " in\n" + log(), log().contains(line));
        }
        // The Display line and DM_SCREEN_ASPECT must be absent for this game.
        assertTrue(log(), !log().contains("[Display]") && !log().contains("DM_SCREEN_ASPECT"));
    }

    @Test
    public void itsMenuLeadsToTheHomeScreenAndItsSelfCheckPasses() throws Exception {
        // DM_PAD_TEST=1 asks for the touch controls' check, and after 2000 ms the log must report
        // 0 failed.
        android.system.Os.setenv("DM_PAD_TEST", "1", true);
        dataWithDlc();
        play();
        phone.run(2000);
        assertTrue(log(), log().matches("(?s).*gamepad check: \\d+ checks, 0 failed.*"));
        Gamepad pad = Gamepad.view;
        // This game's menu has Home screen at row 3, and acting on that row sends an intent with
        // the home category.
        assertEquals("[Resume, Touch controls, Frame-rate counter, Home screen, Share log, Screen format]", rows(pad));
        pad.menuAct(3);
        phone.run(50);
        assertTrue(phone.outside.get(phone.outside.size() - 1).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void withoutFilesTxtTheAssetTreeIsUnpacked() throws Exception {
        List<String> files = new ArrayList<>();
        // list gathers the asset paths under game; sorting makes the comparison independent of
        // listing order.
        GameStart.list(phone.app.getAssets(), "game", files);
        java.util.Collections.sort(files);
        assertEquals("[game/code/main.fixups.tsv, game/defaults.txt, game/files.txt, game/game.json, game/spv.zip]", files.toString());
    }

    @Test
    public void theDlcTableIsReadWithinItsBounds() {
        // A table alone: 16 bytes of header and one 24-byte record with offset 40 and length 10,
        // so the image ends at byte 50.
        ByteBuffer t = ByteBuffer.allocate(16 + 24).order(ByteOrder.LITTLE_ENDIAN);
        t.put("DMAOCPK1".getBytes()).putInt(1).putInt(0).putInt(7).putInt(0).putLong(40).putLong(10);
        byte[] table = t.array();
        // A data size of 50 fits exactly and gives id 7; 49 is one byte short, and a table cut to
        // 39 bytes is refused.
        assertEquals(7, GameStart.dlcRecords(table, 50)[0][0]);
        assertNull(GameStart.dlcRecords(table, 49));                     // the image ends past the data
        assertNull(GameStart.dlcRecords(java.util.Arrays.copyOf(table, 39), 50));   // a short table
        // The long at byte 32 becomes 39, and the record is then refused.
        t.putLong(24 + 8, 39);
        assertNull(GameStart.dlcRecords(table, 50));                     // the image overlaps the table
        // A count of 2001 at byte 8, or a first byte changed to X, makes dlcCount give -1.
        t.putInt(8, 2001);
        assertEquals(-1, GameStart.dlcCount(table));
        t.putInt(8, 1).put(0, (byte) 'X');
        assertEquals(-1, GameStart.dlcCount(table));
    }

    @Test
    public void unpackingRefusesAnEntryOutsideTheFolder() throws Exception {
        // A zip whose one entry climbs out with ../ must throw an IOException naming it; the
        // AssertionError is not an IOException, so it would escape the catch.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write(1);
        }
        File to = new File(phone.app.getCacheDir(), "spv");
        try {
            GameStart.unzip(new ByteArrayInputStream(bytes.toByteArray()), to, new byte[1024], null);
            throw new AssertionError("an entry outside the folder was written");
        } catch (IOException e) {
            assertEquals("a file outside the folder: ../outside.txt", e.getMessage());
        }
    }

    @Test
    public void theSticksAndTheDpadGiveTheirDirections() throws Exception {
        dataWithDlc();
        play();
        Gamepad pad = Gamepad.view;
        // Points at 0.7 of the dpad radius: diagonals give two bits, y grows downward since (1, 1)
        // gives down and right, and 0.1 below the centre gives none.
        float r = pad.dpadR() * 0.7f;
        double[][] at = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {-1, 0}, {0, 0.1}};
        long[] bits = {1L << Gamepad.B_UP, 1L << Gamepad.B_UP | 1L << Gamepad.B_RIGHT, 1L << Gamepad.B_RIGHT,
                1L << Gamepad.B_DOWN | 1L << Gamepad.B_RIGHT, 1L << Gamepad.B_LEFT, 0};
        for (int i = 0; i < at.length; i++) {
            assertEquals(i + "", bits[i], pad.dpadAt(pad.dpadCx() + (float) at[i][0] * r, pad.dpadCy() + (float) at[i][1] * r));
        }
        // Half way from the dead zone to full deflection gives half the axis; past the rim, all of it.
        float rad = pad.stickR(0), half = rad * (Gamepad.K_DEAD + (Gamepad.K_FULL - Gamepad.K_DEAD) / 2);
        // The finger goes down at the stick's home; moving it along x by half the span gives 16384
        // within 2.
        pad.press(pad.homeX(), pad.homeY());
        pad.send(pad.ev(android.view.MotionEvent.ACTION_MOVE, new int[] {0}, new float[][] {{pad.homeX() + half, pad.homeY()}}));
        assertEquals(16384, pad.lastAx[0], 2);
        // Three radii below home clamp axis 1 at -32767, down being negative, and 0.05 of the
        // radius along x gives 0.
        pad.send(pad.ev(android.view.MotionEvent.ACTION_MOVE, new int[] {0}, new float[][] {{pad.homeX(), pad.homeY() + rad * 3}}));
        assertEquals(-32767, pad.lastAx[1]);
        pad.send(pad.ev(android.view.MotionEvent.ACTION_MOVE, new int[] {0}, new float[][] {{pad.homeX() + rad * 0.05f, pad.homeY()}}));
        assertEquals(0, pad.lastAx[0]);
    }
}
