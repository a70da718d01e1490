/*
 * Checks the game screen that the launcher opens when it gets the game and play extras. Most tests
 * start game A through playing() and then work the static Gamepad.view directly with press,
 * release, menuAct and the static calls. They check its fields, the shared preferences, the
 * vibrator and sensor shadows and the log. The frame-rate test goes through the game's panel
 * instead. The text-box test calls ask from its own thread, as a host would, and joins that thread
 * after pressing OK.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The game screen that DroidPlay starts: touch controls, pause menu and what the host calls. */
public class LauncherGameScreenTest extends Launchers {

    /**
     * Installs game A, opens the launcher with both extras so it goes straight to play, and runs
     * the phone two seconds so the gamepad view exists before it is returned.
     */
    Gamepad playing() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        launcher(new Intent().putExtra("game", A).putExtra("play", true));
        phone.run(2000);
        return Gamepad.view;
    }

    /**
     * A press and a release at the same point, which the layout and menu buttons take as one tap.
     */
    static void tap(Gamepad pad, float x, float y) {
        pad.press(x, y);
        pad.release(x, y);
    }

    @Test
    public void theLayoutButtonCyclesTheControlsAndIsRemembered() throws Exception {
        Gamepad pad = playing();
        // The controls cycle 2D, 3D, Tap and then back to 2D, so the two taps further down end on
        // 3D.
        assertEquals("2D", pad.layoutName());
        tap(pad, pad.swapCx(), pad.swapCy());
        assertEquals("3D", pad.layoutName());
        pad.press(pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // In the 3D layout, pressing face button A is expected to set lastBtn to 1.
        assertEquals(1L, pad.lastBtn);
        pad.release(pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        tap(pad, pad.swapCx(), pad.swapCy());
        assertEquals("Tap", pad.layoutName());
        pad.press(pad.getWidth() / 2f, pad.getHeight() / 2f);
        // In the Tap layout, a touch in mid-screen goes to the game as a touch point rather than a
        // button, and releasing it sets slot 0 back to -1.
        assertTrue(pad.game[0] >= 0 && pad.gameTouches > 0);
        pad.release(pad.getWidth() / 2f, pad.getHeight() / 2f);
        assertEquals(-1, pad.game[0]);
        tap(pad, pad.swapCx(), pad.swapCy());
        tap(pad, pad.swapCx(), pad.swapCy());
        // The layout is stored by its index, so 1 here is 3D: Tap to 2D, then 2D to 3D.
        assertEquals(1, phone.app.getSharedPreferences("daltavik", 0).getInt("DmPadLayout", -1));
        // Restarts the gamepad on the same activity to show that the stored index is read back.
        Gamepad.start(phone.top);
        phone.run(200);
        assertEquals("3D", Gamepad.view.layoutName());
    }

    @Test
    public void thePauseMenuHasItsRowsAndActs() throws Exception {
        Gamepad pad = playing();
        tap(pad, pad.menuCx(), pad.menuCy());
        assertTrue(pad.menuOpen);
        assertEquals("[Resume, Touch controls, Frame-rate counter, Export or import the save…, Back to the launcher, Share log, Screen format]", rows(pad));
        // Row 6 opens the screen-format choices, and choice 2 is kept per game under screen_aspect
        // plus the game id, with the host told at once.
        pad.menuAct(6);
        item(2);
        assertEquals("stretch", pad.prefs.getString("screen_aspect." + A, null));
        assertTrue(log(), log().contains("host: stretch on"));
        pad.menuAct(6);
        // The neutral button leads to a second list, whose choice 1 is kept under the default key
        // rather than the game's key.
        button(AlertDialog.BUTTON_NEUTRAL);
        item(1);
        assertEquals("16:9", pad.prefs.getString("screen_aspect.default", null));
        pad.menuAct(0);
        assertFalse(pad.menuOpen);
        // Opens the menu through the static key entry instead of a touch; the short run lets the
        // toggle take effect before the check.
        Gamepad.menuKey(Gamepad.MK_TOGGLE);
        phone.run(50);
        assertTrue(pad.menuOpen);
        // Action 3 leaves the game: the launcher comes to the top showing the game's panel.
        pad.menuAct(3);
        phone.run(100);
        assertTrue(phone.top instanceof Launcher);
        assertTrue(phone.screen().contains("Forest Tale\n0.0 GB\nPlay"));
    }

    @Test
    public void theFrameRateCounterShowsWhenItsSettingIsOn() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        panel(A);
        ((android.widget.Switch) ((android.view.ViewGroup) find("Frame-rate counter").getParent().getParent()).getChildAt(1)).setChecked(true);
        tap("Play");
        button(AlertDialog.BUTTON_POSITIVE);
        phone.run(2000);
        // The fps text is passed as the message so that a mismatch shows what was drawn.
        assertTrue(String.valueOf(Gamepad.view.fps), Gamepad.view.fps.matches("\\d+ fps"));
        Gamepad.view.menuAct(2);
        // Turning the counter off from the menu clears the text to null.
        assertEquals(null, Gamepad.view.fps);
    }

    @Test
    public void aControllerHidesTheTouchControlsAndTheMenuButtonFades() throws Exception {
        Gamepad pad = playing();
        InputDevice controller = new InputDevice.Builder().setId(7).setName("pad").setControllerNumber(1)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(phone.app.getSystemService(InputManager.class)).addInputDevice(controller);
        // Called directly after adding the device to the InputManager shadow, so the gamepad
        // counts the new controller.
        pad.padsChanged();
        assertTrue(pad.padOff);
        assertTrue(log(), log().contains("gamepad: a controller is connected: the touch controls hide"));
        // With the touch controls hidden, a face-button press leaves lastBtn at 0.
        pad.press(pad.faceX(0), pad.faceY(0));
        assertEquals(0L, pad.lastBtn);
        pad.release(pad.faceX(0), pad.faceY(0));
        // The menu button starts fully shown and is gone by 3.7 seconds.
        assertEquals(1f, pad.menuAlpha(), 0f);
        phone.run(3700);
        assertEquals(0f, pad.menuAlpha(), 0f);
    }

    @Test
    public void rumbleRunsThePhonesVibratorAndStops() throws Exception {
        playing();
        Vibrator vibrator = phone.app.getSystemService(Vibrator.class);
        // A strength of 0.5 is expected to run the vibrator for 1000 ms, and 0 cancels it.
        Gamepad.rumble(0.5f);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        Gamepad.rumble(0f);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void shakingThePhoneReachesTheHost() throws Exception {
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        // The accelerometer is added before playing() so it is already there when the game screen
        // starts.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        playing();
        // Rest with gravity on z, a spike on x, then rest again; the timestamps are in
        // nanoseconds, so 16 ms and 300 ms.
        float[][] readings = {{0, 0, 9.81f}, {30f, 0, 9.81f}, {0, 0, 9.81f}};
        long[] at = {0, 16_000_000L, 300_000_000L};
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(readings[i]).setTimestamp(at[i]).build());
        }
        assertTrue(log(), log().contains("host: shake on\n"));
        assertTrue(log(), log().contains("host: shake off\n"));
        assertTrue(log(), log().contains("gamepad: phone shaken (peak 3.1 G)"));
    }

    @Test
    public void theGamesTextBoxKeepsOkOffBelowTheMinimum() throws Exception {
        playing();
        AtomicReference<String> answer = new AtomicReference<>("none");
        // ask runs off the test thread because the answer comes only after the dialog's OK; the
        // test thread keeps the phone running meanwhile.
        Thread host = new Thread(() -> answer.set(Gamepad.text(
                Gamepad.ask(phone.top, Gamepad.bytes("Name"), Gamepad.bytes("Your hero's name"), null, null, 10, 3))));
        host.start();
        phone.run(200);
        EditText box = (EditText) dialog().getCurrentFocus();
        // OK stays off while the box is empty, stays off at two letters, and is pressed once four
        // letters are in.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        box.setText("Li");
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        box.setText("Link");
        button(AlertDialog.BUTTON_POSITIVE);
        // The join is bounded so that a host thread that never returns cannot hang the test.
        host.join(5000);
        assertEquals("Link", answer.get());
    }
}
