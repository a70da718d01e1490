/*
 * Runs Black Flag's own app from its GameStart screen: the welcome card and its rows, the data
 * check and picker, unpacking, the settings handed to the host and the Turnip driver copy. Tests
 * start the activity with start or play and act through taps and dialog buttons. They wait with
 * until for the game screen or a file to appear, then read the screen text, the intents the phone
 * sent out, the log and the app's files.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.system.Os;
import android.view.View;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;

/** Black Flag's game app: its welcome card, unpacking, game data, settings and driver. */
public class BlackFlagStartTest extends Games {

    @Test
    public void theWelcomeCardShowsOnTheFirstStart() throws Exception {
        start();
        String card = phone.screen();
        // The card mixes English and Russian labels, and each must appear on the first start.
        for (String line : new String[] {name, GameStart.PORT_BY, GameStart.PORT_TG, "Text & subtitles", "Драйвер Vulkan: Авто", "Поделиться логом"}) {
            assertTrue(line + " in\n" + card, card.contains(line));
        }
        // Tapping the driver row steps it from Auto to System (Stock).
        tap("Драйвер Vulkan: Авто");
        assertTrue(phone.screen().contains("Драйвер Vulkan: Системный (Stock)"));
        // The link row's intent is the first one sent out, and Share log's chooser is the second.
        tap(GameStart.PORT_TG);
        assertEquals(Uri.parse("https://t.me/examplemaker"), phone.outside.get(0).getData());
        tap("Поделиться логом");
        assertEquals(Intent.ACTION_CHOOSER, phone.outside.get(1).getAction());
        // Game data is put in place only now, so that the positive button can start the game.
        data("DMROMFS1", dataBytes);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> phone.top instanceof GameActivity);
        // A second start goes straight to the game, without the card's port credit.
        start();
        until(() -> phone.top instanceof GameActivity);
        assertFalse(phone.screen().contains(GameStart.PORT_BY));
    }

    @Test
    public void theFirstStartUnpacksTheFilesAndTheShadersAgainAfterAnUpdate() throws Exception {
        data("DMROMFS1", dataBytes);
        play();
        // After the first play the shaders are unpacked out of spv.zip, and the zip itself is not
        // left in the folder.
        assertEquals("stand-in vertex shader\n", read(new File(dir(), "spv/vert/scene.txt")));
        assertTrue(new File(dir(), "spv/index.txt").isFile() && new File(dir(), "code/main.fixups.tsv").isFile());
        assertFalse(new File(dir(), "spv.zip").exists());
        // Changing the .unpacked marker and deleting the index makes the next start unpack again,
        // which shows as the index coming back.
        write(new File(dir(), ".unpacked"), "an older install");
        new File(dir(), "spv/index.txt").delete();
        start();
        until(() -> new File(dir(), "spv/index.txt").isFile());
        assertTrue(new File(dir(), "spv/index.txt").isFile());
    }

    @Test
    public void withoutItsDataTheAppSaysWhyAndThePickerTakesTheRightFile() throws Exception {
        GameStart start = start();
        // With no data, the positive button leads to the choose button and a status naming the
        // expected file.
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> start.choose.getVisibility() == View.VISIBLE);
        assertTrue(start.status.getText().toString().startsWith("Put Black Flag's cache (Black Flag.romfs, 0.0 GB) anywhere"));
        // Three picks: a wrong header is refused by name, a 100-byte file is refused as another
        // version or incomplete, and the right file starts the game and is remembered under
        // PREF_URI.
        File wrong = data("NOTROMFS", dataBytes);
        start.choose.performClick();
        picked(start, Uri.fromFile(wrong));
        assertEquals("That file (the file you picked) isn't Black Flag's game data.\n\nPick Black Flag.romfs again.",
                start.status.getText().toString());
        File short_ = data("DMROMFS1", 100);
        start.choose.performClick();
        picked(start, Uri.fromFile(short_));
        assertTrue(start.status.getText().toString().contains("it's another version, or not copied completely"));
        File right = data("DMROMFS1", dataBytes);
        start.choose.performClick();
        picked(start, Uri.fromFile(right));
        until(() -> phone.top instanceof GameActivity);
        assertEquals(Uri.fromFile(right).toString(), start.prefs().getString(GameStart.PREF_URI, null));
    }

    @Test
    public void theHostGetsTheDataDriverDisplayLanguageDefaultsAndBrand() throws Exception {
        data("DMROMFS1", dataBytes);
        start();
        // The language spinner is the fifth child of the label's parent; entry 10 is ru, as
        // DM_LANG=ru and the Language line show.
        Spinner language = (Spinner) ((android.view.ViewGroup) find("Язык интерфейса и субтитров / Text & subtitles").getParent()).getChildAt(4);
        language.setSelection(10);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> log().contains("gamepad: touch controls shown"));
        for (String line : new String[] {"host: 010044700DEB0000 loaded, DM_ROMFS=fd:", ":0:4096\n", "host: DM_VK_DRIVER=system\n",
                "host: DM_OPMODE=0\n", "host: DM_RENDER_SCALE=1.0\n", "host: DM_SCREEN_ASPECT=auto\n", "host: DM_FPS_HOLD=off\n",
                "host: DM_AUDIO_PACE=game\n", "host: DM_LANG=ru\n", "host: DM_BRAND=AC4 by examplemaker\n",
                "[Display] quality=720p aspect=fullscreen\n", "[Language] text=ru voice=en LanguageCode=ru\n"}) {
            assertTrue(line + " in\n" + log(), log().contains(line));
        }
        // DM_LAUNCH_PARAM names a file holding the launch arguments, ending in a NUL; the menu
        // language follows the pick while the voice stays en.
        assertEquals("/launcher:off /gamesoundlanguage:en /gamemenulanguage:ru /gamerewardsPurchased:0\0",
                read(new File(Os.getenv("DM_LAUNCH_PARAM"))));
    }

    @Test
    public void aPickedTurnipDriverIsCopiedFromTheCardAndFromThePauseMenu() throws Exception {
        // A file with a Turnip driver's name, holding the word turnip, for the picker to return.
        File so = write(new File(phone.app.getCacheDir(), "libvulkan_freedreno.so"), "turnip");
        GameStart start = start();
        // The first tap moves Auto to System; the second opens the picker, which is answered with
        // the file.
        tap("Драйвер Vulkan: Авто");
        tap("Драйвер Vulkan: Системный (Stock)");
        picked(start, Uri.fromFile(so));
        until(() -> GameStart.turnipFile(phone.app).isFile());
        assertEquals("turnip", read(GameStart.turnipFile(phone.app)));
        // The copy is deleted and the mode reset to auto, so the second copy is shown to come from
        // the pause menu.
        GameStart.turnipFile(phone.app).delete();
        GameStart.setDriverMode(phone.app, "auto");
        data("DMROMFS1", dataBytes);
        button(AlertDialog.BUTTON_POSITIVE);
        // Waits until the pad belongs to this game screen, so that menuAct acts on the right
        // activity.
        until(() -> phone.top instanceof GameActivity && Gamepad.view != null && Gamepad.view.getContext() == phone.top);
        GameActivity game = (GameActivity) phone.top;
        // Row 4 is Vulkan driver; its third entry asks the picker, and GameActivity's
        // onActivityResult copies the file and sets the mode to turnip.
        Gamepad.view.menuAct(4);
        item(2);
        picked(game, Uri.fromFile(so));
        until(() -> GameStart.turnipFile(phone.app).isFile());
        assertEquals("turnip", read(GameStart.turnipFile(phone.app)));
        assertEquals("turnip", GameStart.driverMode(phone.app));
    }
}
