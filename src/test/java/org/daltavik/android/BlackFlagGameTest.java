/*
 * Drives Black Flag's running game through its Gamepad view and the BlackFlagTouch layout that
 * view holds. Touch events are sent at the controls' centres, and the tests read back the pad's
 * last axes and buttons, the menu rows, the log and the saved profile. Each test first calls
 * playing, which plays the game and keeps the static Gamepad.view and its blackFlagTouch in
 * fields; at and tapControl need those fields set. phone.run lets the phone's time pass, so
 * delayed work such as a button release or a self-check happens before the checks.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.system.Os;
import android.view.MotionEvent;
import android.widget.Switch;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Black Flag's game screen: its pause menu, its mobile layout, settings and editor. */
public class BlackFlagGameTest extends Games {

    /**
     * The game's touch view and its Black Flag layout, set by playing and used by at and
     * tapControl.
     */
    Gamepad pad;
    BlackFlagTouch touch;

    /**
     * Game data with the expected header is put in place before play, so the game can start;
     * Gamepad.view is read only after play returns.
     */
    Gamepad playing() throws Exception {
        data("DMROMFS1", dataBytes);
        play();
        pad = Gamepad.view;
        touch = pad.blackFlagTouch;
        return pad;
    }

    /**
     * Sends one single-finger event, pointer id 0, at the control's centre shifted by dx and dy,
     * after stamping downT with the current uptime.
     */
    void at(int action, int control, float dx, float dy) {
        pad.downT = android.os.SystemClock.uptimeMillis();
        pad.send(pad.ev(action, new int[] {0}, new float[][] {{touch.buttonCenterX(control) + dx, touch.buttonCenterY(control) + dy}}));
    }

    void tapControl(int control) {
        at(MotionEvent.ACTION_DOWN, control, 0, 0);
        at(MotionEvent.ACTION_UP, control, 0, 0);
    }

    @Test
    public void itsPauseMenuHasBlackFlagsRows() throws Exception {
        playing();
        Gamepad.menuKey(Gamepad.MK_TOGGLE);
        phone.run(50);
        assertEquals("[Resume, Touch controls, Frame-rate counter, Text language, Vulkan driver, Render quality, Screen format, Share log]", rows(pad));
        // menuAct takes a row's index in the list above, and item picks from the dialog it opens:
        // 5 is Render quality, whose third entry gives 1080; 6 is Screen format, whose second
        // entry turns fullscreen off; 3 is Text language, whose eleventh entry gives ru.
        pad.menuAct(5);
        item(2);
        assertEquals("1080", GameStart.renderQuality(phone.app));
        pad.menuAct(6);
        item(1);
        assertFalse(GameStart.blackFlagFullscreen(pad.prefs));
        pad.menuAct(3);
        item(10);
        assertEquals("ru", GameStart.blackFlagTextLanguage(phone.app));
    }

    @Test
    public void shareLogOffersWhatTheGameAndTheTouchControlsLogged() throws Exception {
        playing();
        Gamepad.menuKey(Gamepad.MK_TOGGLE);
        phone.run(50);
        // Row 7 is Share log; the share intent is the last one the phone saw go out, a chooser
        // wrapping the text/plain send.
        pad.menuAct(7);
        phone.run(50);
        Intent chooser = phone.outside.get(phone.outside.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // These lines come from the game's settings and from the touch controls, so together they
        // show the log holds both.
        assertTrue(text, text.contains("[Display] quality=720p aspect=fullscreen\n"));
        assertTrue(text, text.contains("[Language] text=en voice=en LanguageCode=en-US\n"));
        assertTrue(text, text.contains("gamepad: touch controls shown (Mobile)\n"));
    }

    @Test
    public void stage1ChecksTheMobileLayout() throws Exception {
        // Set before playing, so the environment already asks for the stage1 check when the
        // controls start; 2000 ms of phone time lets the check finish.
        Os.setenv("DM_PAD_TEST", "stage1", true);
        playing();
        phone.run(2000);
        assertTrue(log(), log().contains("AC4 touch stage1 self-check 6/6"));
        assertTrue(log(), log().contains("AC4 radar movement areas: above=true, legacy=true"));
    }

    @Test
    public void mobileTouchMovesSprintsTapsAndHidesOnAController() throws Exception {
        playing();
        // x puts the finger at 0.8 of the MOVE control's radius to the right, so it lands on that
        // control; r is the stick's reach, used to move half of it and then past it.
        float r = touch.stickRadius(), x = touch.buttonRadius(BlackFlagTouch.MOVE) * 0.8f;
        at(MotionEvent.ACTION_DOWN, BlackFlagTouch.MOVE, x, 0);
        at(MotionEvent.ACTION_MOVE, BlackFlagTouch.MOVE, x, -r * 0.5f);
        // Half the reach upward gives a positive axis 1 below 18023, so upward on the screen is
        // positive here.
        assertTrue(pad.lastAx[1] > 0 && pad.lastAx[1] < 18023);
        at(MotionEvent.ACTION_MOVE, BlackFlagTouch.MOVE, x, -r * 1.2f);
        // Past the reach the axis is full and the RUN bit turns on; lifting the finger then clears
        // every button.
        assertEquals(32767, pad.lastAx[1]);
        assertTrue((pad.lastBtn & 1L << BlackFlagTouch.RUN) != 0);
        at(MotionEvent.ACTION_UP, BlackFlagTouch.MOVE, x, -r * 1.2f);
        assertEquals(0L, pad.lastBtn);
        // A tap on PAUSE keeps its bit after the finger lifts, and the bit clears after 100 ms of
        // phone time.
        tapControl(BlackFlagTouch.PAUSE);
        assertEquals(1L << BlackFlagTouch.PAUSE, pad.lastBtn);
        phone.run(100);
        assertEquals(0L, pad.lastBtn);
        // After a tap on GEAR, UP gives its own bit while held.
        tapControl(BlackFlagTouch.GEAR);
        at(MotionEvent.ACTION_DOWN, BlackFlagTouch.UP, 0, 0);
        assertEquals(1L << BlackFlagTouch.UP, pad.lastBtn);
        at(MotionEvent.ACTION_UP, BlackFlagTouch.UP, 0, 0);
        // Input from a physical controller hides the touch layout, and a new touch on A brings it
        // back.
        Gamepad.physicalInput();
        phone.run(50);
        assertTrue(touch.hidden);
        at(MotionEvent.ACTION_DOWN, BlackFlagTouch.A, 0, 0);
        assertFalse(touch.hidden);
    }

    @Test
    public void itsSettingsDialogIsSaved() throws Exception {
        playing();
        // The SETTINGS control opens a dialog and marks the menu open; the positive button closes
        // it and writes the profile, whose auto key follows the unchecked switch.
        tapControl(BlackFlagTouch.SETTINGS);
        phone.run(50);
        assertTrue(pad.menuOpen);
        assertTrue(phone.screen().contains("Black Flag settings"));
        ((Switch) find("Auto-sprint forward")).setChecked(false);
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(pad.menuOpen);
        assertFalse(new JSONObject(read(touch.file.getBaseFile())).getBoolean("auto"));
    }

    @Test
    public void theLayoutEditorMovesAControlAndSavesOrCancels() throws Exception {
        playing();
        float before = touch.x[BlackFlagTouch.A];
        tapControl(BlackFlagTouch.SETTINGS);
        phone.run(50);
        // The dialog's neutral button starts the layout editor.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(touch.editing);
        at(MotionEvent.ACTION_DOWN, BlackFlagTouch.A, 0, 0);
        // Drags A 100 px left of its centre; in the editor this moves the control, so its stored x
        // falls.
        pad.send(pad.ev(MotionEvent.ACTION_MOVE, new int[] {0}, new float[][] {{touch.buttonCenterX(BlackFlagTouch.A) - 100, touch.buttonCenterY(BlackFlagTouch.A)}}));
        at(MotionEvent.ACTION_UP, BlackFlagTouch.A, 0, 0);
        float moved = touch.x[BlackFlagTouch.A];
        assertTrue(moved < before);
        // tool(2) is the rect of the editor's save tool; a press and release at its centre ends
        // editing and saves, so items[A][0] in the file equals the moved x.
        android.graphics.RectF save = touch.tool(2);
        pad.press(save.centerX(), save.centerY());
        pad.release(save.centerX(), save.centerY());
        assertFalse(touch.editing);
        JSONArray a = new JSONObject(read(touch.file.getBaseFile())).getJSONArray("items").getJSONArray(BlackFlagTouch.A);
        assertEquals(moved, (float) a.getDouble(0), 1e-6f);
        // Closing with false drops the change made while the editor was open, so A returns to the
        // saved x.
        touch.openEditor();
        touch.x[BlackFlagTouch.A] = 0.5f;
        touch.closeEditor(false);
        assertEquals(moved, touch.x[BlackFlagTouch.A], 0f);
    }

    @Test
    public void profilesOfVersionOneMoveUntouchedControlsAndValuesAreClamped() throws Exception {
        playing();
        // A version 1 profile with values out of range: yGain 9 comes back as 7 and decay 99 as
        // 50, while xGain 1 stays.
        JSONObject v1 = touch.snapshot().put("version", 1).put("xGain", 1f).put("yGain", 9f).put("decay", 99f);
        JSONArray items = v1.getJSONArray("items");
        // A has size 9 and opacity 0, clamped to 1.65 and 0.18, and its stored position gives way
        // to the default y. B's 0.5 is kept. SETTINGS has no item, so the 0.3 set just before
        // apply stays.
        items.put(BlackFlagTouch.A, new JSONArray().put(0.946).put(0.765).put(9).put(0));
        items.put(BlackFlagTouch.B, new JSONArray().put(0.5).put(0.5).put(1).put(1));
        items.remove(BlackFlagTouch.SETTINGS);
        touch.x[BlackFlagTouch.SETTINGS] = 0.3f;
        touch.apply(v1);
        assertEquals(BlackFlagTouch.defaults[BlackFlagTouch.A][1], touch.y[BlackFlagTouch.A], 0f);
        assertEquals(0.5f, touch.x[BlackFlagTouch.B], 0f);
        assertEquals(1.65f, touch.size[BlackFlagTouch.A], 0f);
        assertEquals(0.18f, touch.opacity[BlackFlagTouch.A], 0f);
        assertEquals(0.3f, touch.x[BlackFlagTouch.SETTINGS], 0f);
        assertEquals(1f, touch.gainX, 0f);
        assertEquals(7f, touch.gainY, 0f);
        assertEquals(50f, touch.decay, 0f);
        // A profile of version 3 is refused on load with a logged JSONException, and B's x goes
        // back to its default.
        write(touch.file.getBaseFile(), touch.snapshot().put("version", 3).toString());
        touch.load();
        assertEquals(BlackFlagTouch.defaults[BlackFlagTouch.B][0], touch.x[BlackFlagTouch.B], 0f);
        assertTrue(log(), log().contains("touch profile read: org.json.JSONException: Unknown profile version"));
        // axis gives 0 for 0.5 with 0.003, and the full 32767 for 2 with 2.
        assertEquals(0, BlackFlagTouch.axis(0.5f, 0.003f));
        assertEquals(32767, BlackFlagTouch.axis(2f, 2f));
    }
}
