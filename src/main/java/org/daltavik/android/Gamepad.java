/*
 * Draws touch controls and a pause menu in a full-screen popup over a game activity. It turns
 * fingers into a button bit mask and four stick axes for nativeTouchPad, and passes fingers that
 * no control claims to the game's touch screen through nativeGameTouch. onTouchEvent routes each
 * pointer through begin, move and end, which record in per-pointer arrays what that finger owns.
 * recompute then folds every finger that is down into bits and axes, and onDraw reads the same
 * state. The static start must run first; it creates the one static view, and menuKey, reset_ and
 * physicalInput post to the main looper and act on that view.
 */
package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** The touch controls, drawn over the game in a popup window, and the pause
 *  menu. Touches that no control takes go to the game's touch screen. */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes", "SameParameterValue"})
public final class Gamepad extends View
{
	// The one live instance, set by start; every static entry point checks it for null on the main
	// thread before using it.
	static Gamepad view;
	// Created in start with focusable false, so key events keep going to the activity while this
	// popup still takes touches.
	static PopupWindow popup;
	// Kept so that a later start can unregister this listener before it registers a new one.
	static InputManager.InputDeviceListener pads;
	/** Application context, kept for the rumble fallback. */
	static Context ctx;

	// ============================================================
	// State
	// ============================================================

	// Button bits, as the native side reads them.
	static final int B_A = 0, B_B = 1, B_X = 2, B_Y = 3, B_LS = 4, B_RS = 5,
			B_L = 6, B_R = 7, B_ZL = 8, B_ZR = 9, B_PLUS = 10, B_MINUS = 11,
			B_LEFT = 12, B_UP = 13, B_RIGHT = 14, B_DOWN = 15, B_N = 16;

	/** The buttons other than the face buttons and the d-pad. */
	static final int[] K_BTNS = {B_ZL, B_L, B_ZR, B_R, B_MINUS, B_PLUS, B_LS, B_RS};
	// Indexed by the B_ bit numbers. The four d-pad entries are null, and label returns at once on
	// null, so the d-pad arms draw with no text.
	static final String[] NAMES = {"A", "B", "X", "Y", "L3", "R3", "L", "R", "ZL", "ZR", "+", "\u2212", null, null, null, null};

	/** What a finger can own. */
	static final int C_NONE = 0, C_STICK = 1, C_DPAD = 2, C_FACE = 3, C_BTN = 4, C_SWAP = 5;
	// For this kind, the owner's detail bits hold the game slot index; end masks it with 0xf to
	// free that slot.
	static final int C_GAME = 6; // a finger passed on to the game's touch screen
	// end sets menuGo only if the finger lifts while it is still inside inMenu, so sliding off the
	// button before lifting opens nothing.
	static final int C_MENU = 7; // a finger on the menu button (it opens on lift)

	/** Keys of the pause menu, as menuKey receives them. */
	static final int MK_TOGGLE = 0, MK_UP = 1, MK_DOWN = 2, MK_LEFT = 3, MK_RIGHT = 4, MK_OK = 5, MK_BACK = 6;

	/** Pause menu entries. */
	static final int M_RESUME = 0, M_LAYOUT = 1, M_FPS = 2, M_SAVE = 3, M_LEAVE = 4, M_LANGUAGE = 5,
			M_SHARE = 6, M_DRIVER = 8, M_QUALITY = 9, M_SCREEN = 10;

	// Palette
	static final int IDLE = Color.argb(36, 255, 255, 255);
	// shape fills a pressed control with ON and label draws its text in TEXT_ON; released controls
	// use IDLE and TEXT.
	static final int ON = Color.argb(115, 255, 255, 255);
	static final int LINE = Color.argb(97, 255, 255, 255);
	// Used only to fill the left stick's base circle before its outline is drawn.
	static final int RING = Color.argb(15, 255, 255, 255);
	static final int TEXT = Color.argb(153, 255, 255, 255);
	static final int TEXT_ON = Color.argb(179, 0, 0, 0);

	// Geometry, in `u()` units.
	static final float K_STICK_X = 81f, K_PAD_Y = 82f, K_STICK_R = 77f,
			K_DPAD_R = 48f, K_GAP = 12f, K_ARM_W = 17f, K_ARM_IN = 11f;
	static final float K_FACE_X = 81f, K_FACE_R = 27f, K_FACE_GAP = 50f;
	static final float K_RSTICK_R = 60f;
	static final float K_KNOB_R = 30f;
	static final float K_CORNER_IN = 0.5f;
	// Non-mobile d-pad placement: dpadCx goes K_LOW_X units right of the left corner, and dpadCy
	// goes K_LOW_Y units up from the bottom corner.
	static final float K_LOW_X = 231f, K_LOW_Y = 64f;
	static final float K_L_X = 44f, K_L_Y = 108f, K_L_R = 24f;
	static final float K_ZL_X = 44f, K_ZL_Y = 40f, K_ZL_R = 26f;
	// drop puts the tip 1.45 radii from the centre. acos(1/1.45), about 46.4 degrees, is where the
	// two edges leave the circle.
	static final float K_DROP_TIP = 1.45f;
	static final float K_CLICK_X = 102f, K_CLICK_R = 17f;
	// The + and - pills are K_PILL_W by K_PILL_H units, centred K_PILL_DX units either side of the
	// safe middle and K_PILL_Y units below the safe top.
	static final float K_PILL_W = 50f, K_PILL_H = 28f, K_PILL_DX = 52f, K_PILL_Y = 22f;
	static final float K_SWAP_R = 15f;
	// selfCheck adds K_LEFT_REACH units to cornerL and checks the result stays left of the Y
	// button's touch radius.
	static final float K_LEFT_REACH = 293.4f, K_FACE_REACH = 164.75f;
	static final float K_UP_REACH = 189.79999f, K_DROP_REACH = 140.4f;

	/** Touch-grab radii, as multiples of the control's own size. */
	static final float K_FACE_GRAB = 1.6f, K_FACE_GRAB_3D = 1.15f, K_STICK_GRAB = 1.4f, K_DPAD_GRAB = 1.3f;

	/** Stick response: the dead zone and where full deflection is reached, as
	 *  fractions of the stick's radius. */
	static final float K_DEAD = 0.1f, K_FULL = 0.8f;
	// selfCheck puts its right-stick touch at width minus width*K_RSWIPE/2, which is five sixths
	// of the width: the middle of the rightmost third.
	static final float K_RSWIPE = 0.33333334f;

	// The pause menu's box, in menu units.
	static final float K_MENU_W = 300f, K_MENU_HEAD = 48f, K_MENU_ROW = 46f, K_MENU_PAD = 10f;

	// Pixels per dp. baseU is built from it, and so is the 20 dp margin in menuUnit.
	final float dp;

	// The display cutout's safe insets.
	float insL, insR, insT, insB;
	// The same preferences hold the layout mode keys and the screen_aspect keys that aspectMode
	// and the format dialogs read and write.
	final SharedPreferences prefs;
	final boolean blackFlag; // Black Flag has its own layouts and settings
	boolean mobile; // Black Flag's mobile layout
	// full is also true whenever mobile is; tap is set only by mode 2, where full and mobile are
	// both false.
	boolean full;   // false = 2D (the four face buttons)
	boolean tap;    // touches go to the game's touch screen, buttons aside
	/** The mobile layout's own touch handling. */
	BlackFlagTouch blackFlagTouch;

	// Shared by shape and label. line is a 1.5 dp stroke, and text is bold and centred, both set
	// in the constructor.
	final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Every finger currently down, held until its lift. */
	final long[] owner = new long[64]; // kind | (detail << 8)
	// Bits 0 to 3 for A, B, X and Y, as faceAt returns them. move refreshes them, so a finger that
	// slides from A onto B releases A and presses B.
	final long[] faceOf = new long[64]; // the faces currently under a finger
	// Marks which of the 64 pointer slots are live. onTouchEvent masks pointer ids with 0x3f, so
	// they always fall in 0..63.
	final boolean[] down = new boolean[64];
	// The latest position of each finger. pushGame divides it by the view size, and the d-pad is
	// re-read from it on every recompute.
	final float[] px = new float[64], py = new float[64];

	/** The finger id on each stick (left, right), or -1. */
	int[] stick = {-1, -1};
	// Each stick's finger position. knob subtracts the stick's centre from it and clamps the
	// result to the radius.
	float[] stickX = new float[2], stickY = new float[2];

	/** The right stick's centre, and the mobile layout's swipe camera. */
	float rcx, rcy; long swipeTime; int swipeX, swipeY;
	/** Where the mobile layout's floating left stick went down. */
	float leftOriginX, leftOriginY;
	// Posted 45 ms after every swipe move. If no further move re-arms it, it zeroes the camera
	// axes.
	final Runnable stopSwipe = new Runnable()
	{ public void run() { stopCamera(); } };

	/** The game's touch-screen slots: the finger id in each, or -1. */
	final int[] game = new int[16];
	// Counts the pushGame calls that sent at least one finger; selfCheck compares it before and
	// after a tap.
	int gameTouches;

	// The bits that recompute last sent, kept per group so the next recompute can find newly
	// pressed bits, and so onDraw can light the held controls.
	long faceBits, dpadBits, btnBits;
	boolean swapHeld, menuHeld;
	// Bit 0 is set while the left stick is held and bit 1 while the right stick is; a bit
	// appearing triggers a haptic tap.
	int hapticSticks;
	// What was last sent to nativeTouchPad. Only the check routines read lastBtn and lastAx back.
	long lastBtn;
	int[] lastAx = new int[4];

	/** The size settings: scale, inset from the sides, and raise from the bottom. */
	float scaleSet = 1f, insetSet = 0f, raiseSet = 0f;
	// setPadSize clamps scaleSet to this range. padScale may still apply less than the upper
	// bound.
	static final float SCALE_MAX = 1.4f, SCALE_MIN = 0.6f;

	/** A controller is connected: the touch controls hide. */
	boolean padOff;

	// The text that fpsDraw shows, built by fpsTick; null hides the counter. fpsFrames and fpsAt
	// are the frame count and elapsed time at the previous tick, and fpsAt 0 means there was none.
	String fps;
	boolean fpsOn;
	Paint fpsPaint;
	long fpsFrames, fpsAt;
	// Posts on the main looper so that fpsTick and its invalidate run on the UI thread.
	final Handler fpsH = new Handler(Looper.getMainLooper());
	final Runnable fpsRun = new Runnable()
	{ public void run() { fpsTick(); } };

	/** The pause menu. */
	boolean menuOpen;
	// Set by end; onTouchEvent opens the menu after recompute and then clears it.
	boolean menuGo;
	// The highlighted row, moved by controller keys and set by touches; menuSet resets it to 0 on
	// opening.
	int menuSel;
	// Created on the first menuDraw and reused after that.
	Paint menuPaint;
	/** A pressed row, -2 for the menu button, or -1. */
	int menuDown = -1;
	/** Whether this package has the Launcher activity: -1 not yet known, 0 no, 1 yes. */
	int launcher = -1;

	// Self-check state.
	int checks, fails;
	// The down time stamped into the events that ev builds; press sets it, and the later events of
	// the same gesture reuse it.
	long downT;

	Gamepad(Context ctx)
	{
		super(ctx);
		dp = ctx.getResources().getDisplayMetrics().density;
		prefs = ctx.getSharedPreferences("daltavik", Context.MODE_PRIVATE);
		// Black Flag keeps the format it was launched with; other games stretch
		// when their screen format says so.
		nativeStretch(GameStart.hasBlackFlagTextLanguage(ctx)
				? GameStart.blackFlagFullscreenAtLaunch
				: "stretch".equals(aspectMode()));
		// Every slot starts empty at -1, since 0 is a valid pointer id.
		Arrays.fill(game, -1);
		line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(dp * 1.5f);
		line.setColor(LINE);
		fill.setStyle(Paint.Style.FILL);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// Modes: 0 is 2D, 1 is 3D, 2 is Tap, and 3 is Mobile for blackFlag games only. Any other
		// value shows as 2D. DmPadLayout falls back to nativeDefaultLayout.
		int mode = prefs.getInt("DmPadLayout", nativeDefaultLayout());
		blackFlag = GameStart.hasBlackFlagTextLanguage(ctx);
		// blackFlag games read their own key, which defaults to 3, the mobile layout.
		if (blackFlag) mode = prefs.getInt("BlackFlagTouchLayout", 3);
		// Outside blackFlag, a mode of 3 is neither 1 nor 2, so it shows as 2D.
		mobile = blackFlag && mode == 3;
		// Tap is allowed only while nativeOpMode returns 0; otherwise a saved Tap becomes 2D,
		// which is the same rule nextLayout follows.
		if (mode == 2 && nativeOpMode() != 0) mode = 0;
		full = mode == 1 || mobile;
		tap = mode == 2;
		// Created for every blackFlag game. onTouchEvent and onDraw hand control to it only while
		// mobile is set.
		if (blackFlag) blackFlagTouch = new BlackFlagTouch(this);
		// Enabled so that the performHapticFeedback calls in recompute and menuAct take effect.
		setHapticFeedbackEnabled(true);
	}

	/** The swipe camera stops when the finger rests. */
	void stopCamera()
	{
		// Resends at once only while a finger still holds the swipe camera. If that finger has
		// lifted, end has already zeroed these axes and onTouchEvent has recomputed.
		swipeY = 0; swipeX = 0;
		if (mobile && stick[1] >= 0) {
			recompute();
		}
	}

	/** English, or Russian where Black Flag's text language is Russian. */
	String tr(String en, String ru)
	{ return GameStart.hasBlackFlagTextLanguage(getContext()) && "ru".equals(GameStart.blackFlagTextLanguage(getContext())) ? ru : en; }

	// mobile is tested first because mobile also sets full. The result labels the layout button
	// and the menu's layout row.
	String layoutName()
	{ return mobile ? tr("Mobile", "Моб.") : tap ? "Tap" : full ? "3D" : "2D"; }

	/** The game's own screen format key. */
	String aspectKey() { return "screen_aspect." + nativeTitleId(); }
	// Per-game format first, then the global default, then "auto". blackFlag games instead read
	// GameStart.blackFlagFullscreen and get only "fullscreen" or "16:9".
	String aspectMode()
	{
		if (GameStart.hasBlackFlagTextLanguage(getContext())) {
			return GameStart.blackFlagFullscreen(prefs) ? "fullscreen" : "16:9";
		}
		return prefs.getString(aspectKey(), prefs.getString("screen_aspect.default", "auto"));
	}

	// Every placement reads these insets through safeL, safeR, safeT and the corner methods.
	// Without a cutout the previous values stay, starting at 0. The redraw moves the controls at
	// once.
	@Override public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		if (insets.getDisplayCutout() != null)
		{
			DisplayCutout cut = insets.getDisplayCutout();
			insL = cut.getSafeInsetLeft(); insR = cut.getSafeInsetRight();
			insT = cut.getSafeInsetTop(); insB = cut.getSafeInsetBottom();
		}
		invalidate();
		return insets;
	}

	/** The size settings as text; an unreadable one is ignored. */
	void setPadSize(String scale, String inset, String raise)
	{
		// Each value is parsed on its own: null or unparsable text leaves the current setting, and
		// an out-of-range number is clamped. For example, "2" gives a scale of 1.4 and "-0.3"
		// gives an inset of 0.
		if (scale != null)
		{
			try { scaleSet = Math.max(SCALE_MIN, Math.min(SCALE_MAX, Float.parseFloat(scale))); }
			catch (NumberFormatException e) {}
		}
		if (inset != null)
		{
			try { insetSet = Math.max(0f, Math.min(1f, Float.parseFloat(inset))); }
			catch (NumberFormatException e) {}
		}
		if (raise != null)
		{
			try { raiseSet = Math.max(0f, Math.min(1f, Float.parseFloat(raise))); }
			catch (NumberFormatException e) {}
		}
	}

	// ============================================================
	// Mechanics
	// ============================================================

	/** The unit at the reference screen height of 430 dp, capped at 1.3 dp. */
	float baseU()
	{
		// For example, a view 360 dp tall gives 360/430, about 0.84 dp per unit, and one 600 dp
		// tall is capped at 1.3. Before layout the height is 0, so this returns 0, and padScale
		// guards against that.
		return dp * Math.min(getHeight() / dp / 430f, 1.3f);
	}

	/** The applied scale: below 1 as set; above 1 only as far as the controls
	 *  still fit on the screen. */
	float padScale()
	{
		// Shrinking always applies as set; only growth past 1 is limited by the screen.
		if (scaleSet <= 1.0f) return scaleSet;
		float base = baseU();
		if (base <= 0f) return 1.0f;
		// fit is the largest scale at which 342.19998 base units fit between the safe top and the
		// raw bottom, and 470.15 units fit between the raw side corners. With a base of 2 px, 1000
		// px of height and 2000 px of width, fit is min(1.46, 2.13), so a 1.4 setting applies in
		// full.
		float fit = Math.min((cornerB0() - safeT()) / (342.19998f * base),
				(cornerR0() - cornerL0()) / (base * 470.15f));
		return Math.max(1.0f, Math.min(scaleSet, fit));
	}

	/** baseU times the applied scale: what every placement multiplies by. */
	float u() { return baseU() * padScale(); }

	/** How far the two control groups pull in from the sides, in px. */
	float insetPx()
	{
		if (insetSet <= 0f) return 0f;
		// room is the width left beyond the 470.15-unit span, and each side moves in by insetSet
		// times half of it. For example, 400 px spare at 0.5 gives 100 px. With no room the inset
		// is 0.
		float room = cornerR0() - cornerL0() - u() * 470.15f;
		return room > 0f ? insetSet * room / 2f : 0f;
	}

	/** How far the two control groups rise from the bottom, in px. */
	float raisePx()
	{
		if (raiseSet <= 0f) return 0f;
		// The vertical counterpart: insetSet 1 would take all the spare height. It uses u(), so a
		// larger applied scale leaves less height to raise into.
		float room = cornerB0() - safeT() - u() * 342.19998f;
		return room > 0f ? raiseSet * room : 0f;
	}

	float safeL() { return insL; }
	float safeR() { return getWidth() - insR; }
	float safeT() { return insT; }

	/** The corners, before the user's inset and raise. */
	float cornerL0() { return insL * K_CORNER_IN; }
	// Only half of each side cutout inset (K_CORNER_IN) is kept clear for the corner groups, while
	// the top buttons use the full safe insets.
	float cornerR0() { return getWidth() - insR * K_CORNER_IN; }
	// The raised bottom. Sizing reads cornerB0 instead, because raisePx calling cornerB would call
	// itself.
	float cornerB() { return cornerB0() - raisePx(); }
	float cornerB0() { return getHeight() - insB; }

	// The inset corners. padScale, insetPx and raisePx use the 0 forms for the same reason:
	// insetPx calls these indirectly.
	float cornerL() { return cornerL0() + insetPx(); }
	float cornerR() { return cornerR0() - insetPx(); }

	// The face buttons' centre is K_FACE_X units in from the right corner and K_PAD_Y units up,
	// level with the left stick's fixed home.
	float faceCx() { return cornerR() - u() * K_FACE_X; }
	float faceCy() { return cornerB() - u() * K_PAD_Y; }
	float faceGap() { return u() * K_FACE_GAP; }
	float faceR() { return u() * K_FACE_R; }

	/** A, B, X and Y around the face buttons' centre: right, down, up, left. */
	float faceX(int b) { return b == B_A ? faceCx() + faceGap() : b == B_Y ? faceCx() - faceGap() : faceCx(); }
	// Together with faceX: A sits one gap to the right, Y one gap to the left, B one gap below and
	// X one gap above, 50 units each.
	float faceY(int b) { return b == B_B ? faceCy() + faceGap() : b == B_X ? faceCy() - faceGap() : faceCy(); }

	/** The left stick's centre; in the mobile layout it floats to where it was taken. */
	float homeX() { return mobile && stick[0] >= 0 ? leftOriginX : cornerL() + u() * K_STICK_X; }
	// While the mobile layout's left stick is held, its centre is where that finger landed, as set
	// in begin. Knob offsets are measured from there, and on lift the centre returns to the
	// corner.
	float homeY() { return mobile && stick[0] >= 0 ? leftOriginY : cornerB() - u() * K_PAD_Y; }

	// The right stick has no fixed home: begin centres it where it is taken and move drags it
	// along.
	float stickCx(int s) { return s == 1 ? rcx : homeX(); }
	float stickCy(int s) { return s == 1 ? rcy : homeY(); }
	// The right stick is 60 units; the left is 55 in the mobile layout and 77 in the others.
	float stickR(int s) { return (s == 1 ? K_RSTICK_R : mobile ? 55f : K_STICK_R) * u(); }

	// The right stick can be taken from 2/3 of the width rightward, or from 48% in the mobile
	// layout.
	boolean inRightArea(float x) { return x >= getWidth() * (mobile ? 0.48f : 0.6666666f); }

	// In the mobile layout the d-pad sits 133 units from the left corner and 39% of the way down
	// the safe height, so raising the controls does not move it.
	float dpadCx() { return cornerL() + (mobile ? 133f : K_LOW_X) * u(); }
	float dpadCy() { return mobile ? safeT() + (cornerB0() - safeT()) * 0.39f : cornerB() - u() * K_LOW_Y; }
	float dpadR() { return (mobile ? 38f : K_DPAD_R) * u(); }

	// The four shoulder buttons, drawn as drops near the top corners, or beside the face buttons
	// in the mobile layout.
	static boolean isDrop(int b) { return b == B_ZL || b == B_L || b == B_ZR || b == B_R; }
	static boolean isClick(int b) { return b == B_LS || b == B_RS; }
	/** Shown in the 3D layouts only. */
	static boolean fullOnly(int b) { return b == B_LS || b == B_RS || b >= B_LEFT; }

	// In the mobile layout, ZR sits 43 units and R sits 113 units in from the right corner. Every
	// other drop sits K_L_X units in from the safe side edge.
	float dropCx(int b)
	{
		if (mobile && (b == B_R || b == B_ZR)) return cornerR() - (b == B_ZR ? 43 : 113) * u();
		boolean right = b == B_ZR || b == B_R;
		float off = K_L_X * u();
		return right ? safeR() - off : safeL() + off;
	}

	float dropCy(int b)
	{
		// In the mobile layout, R and ZR sit 121 units above the face centre. Elsewhere ZL and ZR
		// sit K_ZL_Y units below the safe top, above L and R at K_L_Y.
		if (mobile && (b == B_R || b == B_ZR)) return faceCy() - u() * 121f;
		boolean top = b == B_ZL || b == B_ZR;
		return safeT() + (top ? K_ZL_Y : K_L_Y) * u();
	}

	// ZL and ZR are 26 units across the radius; L and R are 24.
	float dropR(int b) { return (b != B_ZL && b != B_ZR ? K_L_R : K_ZL_R) * u(); }

	// L3 and R3 sit K_CLICK_X units in from the safe sides and 40 units below the safe top.
	float clickCx(int b) { return b == B_RS ? safeR() - u() * K_CLICK_X : safeL() + u() * K_CLICK_X; }
	float clickCy() { return safeT() + u() * 40f; }

	/** The + and - buttons, either side of the top centre. */
	RectF pill(int b)
	{
		// A new rectangle on every call, so callers may change it freely.
		float w = u() * K_PILL_W, h = u() * K_PILL_H;
		float cx = (safeL() + safeR()) / 2f + (b == B_PLUS ? K_PILL_DX : -K_PILL_DX) * u();
		float cy = safeT() + u() * K_PILL_Y;
		return new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
	}

	/** The layout button, top centre, and the menu button left of it. */
	float swapCx() { return (safeL() + safeR()) / 2f; }
	float swapCy() { return safeT() + u() * K_PILL_Y; }
	// The menu button sits 106 units left of the layout button, at the same height.
	float menuCx() { return swapCx() - u() * 106f; }
	float menuCy() { return swapCy(); }

	/** Distance, in pixels. */
	static float dist(float ax, float ay, float bx, float by)
	{ return (float) Math.hypot(ax - bx, ay - by); }

	/** The button under a finger, or -1. */
	int btnAt(float x, float y)
	{
		// K_BTNS order breaks ties: ZL comes before L and ZR before R, so where grab areas overlap
		// the earlier one wins. Drops and clicks grab at 1.35 radii, pills at 8 units beyond their
		// edge, and L3 and R3 are skipped in 2D.
		for (int b : K_BTNS)
		{
			if (fullOnly(b) && !full) continue;
			boolean hit;
			if (isDrop(b)) hit = dist(x, y, dropCx(b), dropCy(b)) <= dropR(b) * 1.35f;
			else if (isClick(b)) hit = dist(x, y, clickCx(b), clickCy()) <= u() * K_CLICK_R * 1.35f;
			else hit = grow(pill(b), u() * 8f).contains(x, y);
			if (hit) return b;
		}
		return -1;
	}

	// A new rectangle, d larger on every side.
	static RectF grow(RectF r, float d) { return new RectF(r.left - d, r.top - d, r.right + d, r.bottom + d); }
	// The hit radius is 1.6 times the 15-unit button, which is 24 units.
	boolean inSwap(float x, float y) { return dist(x, y, swapCx(), swapCy()) <= u() * K_SWAP_R * 1.6f; }
	// While faded out the button cannot be hit, so touches there fall through to the controls or
	// the game; the open menu draws it in full, so there it always can.
	boolean inMenu(float x, float y) { return (menuOpen || menuAlpha() > 0f) && dist(x, y, menuCx(), menuCy()) <= u() * K_SWAP_R * 1.4f; }

	/** While a controller hides the touch controls, the menu button shows for a
	 *  while after a touch, then fades out. */
	static final long MENU_SHOW_MS = 3000, MENU_FADE_MS = 600;
	// Starts one full show-and-fade before time 0, so the age is at least 3600 ms and the alpha is
	// 0: the button stays hidden until the first menuReveal.
	long menuShownAt = -(MENU_SHOW_MS + MENU_FADE_MS);
	// For example, an age of 3300 ms gives 1 - 300/600 = 0.5.
	float menuAlphaAfter(long age)
	{
		if (age < MENU_SHOW_MS) return 1f;
		if (age < MENU_SHOW_MS + MENU_FADE_MS) return 1f - (age - MENU_SHOW_MS) / (float) MENU_FADE_MS;
		return 0f;
	}
	float menuAlpha()
	{
		// The button fades only while a controller hides the touch controls and no finger holds
		// it; otherwise it is drawn in full.
		return padOff && !menuHeld ? menuAlphaAfter(SystemClock.uptimeMillis() - menuShownAt) : 1f;
	}
	void menuReveal()
	{
		// Called on every touch down. Without padOff the alpha is always 1, so there is nothing to
		// reveal.
		if (!padOff) return;
		menuShownAt = SystemClock.uptimeMillis();
		// Removing before posting keeps a single fade loop however many touches arrive.
		removeCallbacks(menuFade); post(menuFade);
	}
	// Redraws every 50 ms until the alpha reaches 0 or padOff clears, then stops posting itself.
	final Runnable menuFade = new Runnable() { public void run()
	{ invalidate(); if (padOff && menuAlpha() > 0f) postDelayed(this, 50); } };

	/** The face buttons under a finger, as bits. */
	long faceAt(float x, float y)
	{
		// The grab radius is 1.25 face radii, 33.75 units. Adjacent faces are about 70.7 units
		// apart and the centre is 50 from each, so a finger there or between two presses none.
		float r = faceR() * 1.25f;
		long bits = 0;
		for (int i = 0; i <= 3; i++)
			if (dist(x, y, faceX(i), faceY(i)) <= r) bits |= 1L << i;
		return bits;
	}

	/** The d-pad directions under a finger, as bits. Each direction covers 135
	 *  degrees, so the diagonals set two. */
	long dpadAt(float x, float y)
	{
		// Within a quarter radius of the centre nothing is pressed. dy is negated because screen y
		// grows downward, so 90 degrees is up. The ranges overlap by 45 degrees: 45 degrees sets
		// RIGHT and UP, while 10 degrees sets RIGHT alone.
		float dx = x - dpadCx(), dy = y - dpadCy();
		if (Math.hypot(dx, dy) < dpadR() * 0.25) return 0;
		double deg = Math.toDegrees(Math.atan2(-dy, dx));
		long bits = 0;
		if (deg > -67.5 && deg < 67.5) bits = 1L << B_RIGHT;
		if (deg > 22.5 && deg < 157.5) bits |= 1L << B_UP;
		if (deg > 112.5 || deg < -112.5) bits |= 1L << B_LEFT;
		if (deg < -22.5 && deg > -157.5) bits |= 1L << B_DOWN;
		return bits;
	}

	/** A stick's knob offset from its centre, held inside its radius. */
	float[] knob(int s)
	{
		// A free stick gives a zero knob. Otherwise the offset is scaled back onto the rim: with a
		// 100 px radius, a finger 200 px right gives (100, 0).
		if (stick[s] < 0) return new float[]{0, 0};
		float ox = stickX[s] - stickCx(s), oy = stickY[s] - stickCy(s);
		float len = (float) Math.hypot(ox, oy), rad = stickR(s);
		if (len > rad) { ox *= rad / len; oy *= rad / len; }
		return new float[]{ox, oy};
	}

	/** Recompute from the fingers down, and send the result to the game. */
	void recompute()
	{
		long faces = 0, dpad = 0, btn = 0; boolean swapped = false, menu = false;
		for (int i = 0; i < 64; i++)
		{
			if (!down[i]) continue;
			// The low byte of owner is the kind. The higher bits are the detail: the button bit
			// for C_BTN, the stick index for C_STICK, and the slot for C_GAME.
			int kind = (int) (owner[i] & 0xff);
			if (kind == C_FACE) faces |= faceOf[i];
			else if (kind == C_BTN) btn |= 1L << (owner[i] >> 8);
			else if (kind == C_DPAD) dpad |= dpadAt(px[i], py[i]);
			else if (kind == C_SWAP) swapped = true;
			else if (kind == C_MENU) menu = true;
		}
		// Axes: +32767 right and up.
		int[] ax = new int[4];
		// 10% of the radius is dead and 80% is full deflection, linear between. With r = 100 px, a
		// knob 45 px right gives (45-10)/(80-10) = 0.5, about 16384. y is negated so that up is
		// positive.
		for (int s = 0; s < 2; s++)
		{
			float[] v = knob(s);
			float rad = stickR(s);
			float mag = (float) Math.hypot(v[0], v[1]);
			float dead = rad * K_DEAD, full = K_FULL * rad;
			// Inside the dead zone both axes of that stick stay 0.
			if (mag <= dead) continue;
			float sc = Math.min((mag - dead) / (full - dead), 1f) / mag;
			ax[2 * s] = Math.round(v[0] * sc * 32767);
			ax[2 * s + 1] = Math.round(-v[1] * sc * 32767);
		}
		// The mobile layout's right stick is the swipe camera.
		if (mobile) { ax[2] = swipeX; ax[3] = swipeY; }
		long bits = faces | dpad | btn;
		// Only bits that were not held on the previous recompute count as new, so holding a button
		// does not tap again.
		long newly = bits & ~(faceBits | dpadBits | btnBits);
		int sticks = (stick[0] >= 0 ? 1 : 0) | (stick[1] >= 0 ? 2 : 0);
		// A click for every new press: a button, the layout or menu button, or a stick taken.
		if (newly != 0 || swapped && !swapHeld || menu && !menuHeld || (~hapticSticks & sticks) != 0)
			performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		// Stored only after the comparison above, which needs the previous values.
		hapticSticks = sticks;
		faceBits = faces;
		dpadBits = dpad;
		btnBits = btn;
		swapHeld = swapped;
		menuHeld = menu;
		// The full state goes out on every recompute, not only when something changed.
		nativeTouchPad(bits, ax[0], ax[1], ax[2], ax[3]);
		lastBtn = bits; lastAx = ax;
		invalidate();
	}

	/** Send the fingers on the game's touch screen, as fractions of the view. */
	void pushGame()
	{
		// Nothing is sent before layout, while the size is 0. The list is compacted: slots[k]
		// names the slot of entry k, so a lifted finger just drops out. For example, slot 3 at
		// (540, 960) on a 1080 by 1920 view is sent as 3, 0.5, 0.5.
		float w = getWidth(), h = getHeight();
		if (w <= 0f || h <= 0f) return;
		int[] slots = new int[16];
		float[] xs = new float[16], ys = new float[16];
		int n = 0;
		for (int slot = 0; slot < 16; slot++)
		{
			if (game[slot] < 0) continue;
			slots[n] = slot;
			xs[n] = px[game[slot]] / w;
			ys[n] = py[game[slot]] / h;
			n++;
		}
		nativeGameTouch(slots, xs, ys, n);
		// An empty send, n = 0, still goes to the game, but it is not counted.
		if (n > 0) gameTouches++;
	}

	/** Give a finger a free slot on the game's touch screen. */
	boolean gameBegin(int id)
	{
		// Takes the lowest free slot. A 17th finger finds none and gets false, so its owner stays
		// C_NONE and it does nothing.
		for (int slot = 0; slot < 16; slot++)
		{
			if (game[slot] < 0)
			{
				game[slot] = id;
				// The slot is stored in the owner so that end can free it.
				owner[id] = (long) slot << 8 | C_GAME;
				return true;
			}
		}
		return false;
	}

	// ============================================================
	// Gesture
	// ============================================================

	/** Decide what a finger down now owns. */
	void begin(int id, float x, float y, long time)
	{
		// Ownership is cleared first, so stale data in this slot from an earlier finger cannot
		// leak into the new one.
		down[id] = true;
		px[id] = x; py[id] = y;
		owner[id] = C_NONE; faceOf[id] = 0;
		boolean onMenu = inMenu(x, y);
		// Every touch down restarts the menu button's show timer.
		menuReveal();
		boolean toGame = false;
		// The order of priority: the menu button, then the game while a controller hides the pad,
		// then buttons, the layout button, the game in tap mode, and last the nearest grab.
		if (onMenu) owner[id] = C_MENU;
		else if (padOff) toGame = gameBegin(id);
		else
		{
			// In tap mode btnAt is skipped, so only the layout and menu buttons stay active.
			int b = tap ? -1 : btnAt(x, y);
			if (b >= 0) owner[id] = (long) b << 8 | C_BTN;
			else if (inSwap(x, y)) owner[id] = C_SWAP;
			else if (tap) toGame = gameBegin(id);
			else
			{
				// The nearest of the face buttons, the d-pad and the left stick,
				// each by distance over its grab radius.
				float best = dist(x, y, faceCx(), faceCy()) / (faceGap() + faceR() * (full ? K_FACE_GRAB_3D : K_FACE_GRAB));
				// The face cluster claims the finger within its gap plus 1.6 face radii in 2D
				// (93.2 units) or 1.15 radii in 3D (81.05 units). In the mobile layout a face must
				// also be under the finger. Otherwise best becomes 1, so any other control must be
				// inside its own grab radius.
				int kind;
				if (best <= 1f && (!mobile || faceAt(x, y) != 0)) kind = C_FACE;
				else { kind = C_NONE; best = 1f; }
				if (full)
				{
					// The d-pad competes in 3D only, grabbing at 1.3 radii, and wins if its ratio
					// is lower.
					float d = dist(x, y, dpadCx(), dpadCy()) / (dpadR() * K_DPAD_GRAB);
					if (d < best) { best = d; kind = C_DPAD; }
				}
				// The left stick competes only while free, grabbing at 1.4 radii. Since it is
				// checked last, it wins whenever its ratio beats the best so far.
				if (stick[0] < 0 && dist(x, y, homeX(), homeY()) / (stickR(0) * K_STICK_GRAB) < best) kind = C_STICK;
				// The mobile layout's left stick floats anywhere in the lower left.
				if (mobile && kind == C_NONE && stick[0] < 0 && x < getWidth() * 0.34f && y > getHeight() * 0.55f)
					kind = C_STICK;
				// Recording the origin here makes homeX and homeY return it from now on, so the
				// knob starts at zero.
				if (kind == C_STICK && mobile) { leftOriginX = x; leftOriginY = y; }
				int s;
				// The right stick takes only fingers nothing else claimed, in 3D or mobile, while
				// it is free. For example, 1.4 face radii above X is 87.8 units from the centre,
				// past the 3D reach of 81.05, so such a finger takes the right stick.
				if (kind == C_NONE && full && stick[1] < 0 && inRightArea(x))
				{
					// The right stick is centred wherever it is taken.
					rcx = x; rcy = y;
					// The first sample for the mobile swipe camera's speed.
					swipeTime = time;
					s = 1; kind = C_STICK;
				}
				else s = 0;
				// Recorded now, so the press counts even if the finger never moves.
				if (kind == C_FACE)
				{
					owner[id] = C_FACE;
					faceOf[id] = faceAt(x, y);
				}
				else if (kind == C_DPAD) owner[id] = C_DPAD;
				else if (kind == C_STICK)
				{
					// The stick starts at the touch point. For the right stick and the mobile left
					// stick that is the centre, so the knob is 0; the fixed left stick jumps
					// straight to the finger.
					owner[id] = (long) s << 8 | C_STICK;
					stick[s] = id;
					stickX[s] = x; stickY[s] = y;
				}
				else toGame = gameBegin(id);
			}
		}
		// Sent at once so that the game sees the press even with no move.
		if (toGame) pushGame();
	}

	void move(int id, float x, float y, long time)
	{
		// Fingers that were never begun, or have already ended, are ignored.
		if (!down[id]) return;
		px[id] = x; py[id] = y;
		int kind = (int) (owner[id] & 0xff);
		// Faces are re-read on every move, so sliding changes which face is held.
		if (kind == C_FACE) faceOf[id] = faceAt(x, y);
		else if (kind == C_STICK)
		{
			int s = (int) (owner[id] >> 8);
			// Speed is measured only on real movement; a repeated position would give zero and
			// stop the camera.
			if (mobile && s == 1 && (stickX[s] != x || stickY[s] != y))
			{
				// The swipe camera turns with the finger's speed.
				float k = 32767f / (Math.max(8L, Math.min(40L, time - swipeTime)) * u() * 0.75f);
				float vx = (x - stickX[s]) * k, vy = (stickY[s] - y) * k;
				// over scales the vector back to length 32767 when it is longer, keeping its
				// direction.
				float over = Math.max(1f, (float) Math.hypot(vx, vy) / 32767f);
				swipeX = Math.round(vx / over);
				swipeY = Math.round(vy / over);
				swipeTime = time;
				removeCallbacks(stopSwipe);
				// Every move re-arms the 45 ms stop, so the camera keeps turning only while moves
				// keep arriving.
				postDelayed(stopSwipe, 45);
			}
			stickX[s] = x; stickY[s] = y;
			// The centre is dragged along behind the finger. With r = 100, a centre at 0 and a
			// finger at 150, the centre moves to 50, so the knob stays on the rim and reversing
			// deflects at once.
			if (s == 1)
			{
				// The right stick's centre follows a finger past its rim.
				float d = dist(x, y, rcx, rcy), r = stickR(1);
				if (d > r)
				{
					rcx = x - (x - rcx) * r / d;
					rcy = y - (y - rcy) * r / d;
				}
			}
		}
	}

	/** Lift a finger. True where it was a tap on the layout button. */
	boolean end(int id, boolean lifted)
	{
		// Unknown or already-lifted ids return at once, so the cancel and reset loops over all 64
		// slots are harmless.
		if (!down[id]) return false;
		// A cancel (lifted false), or a lift after sliding off the layout button, does not switch
		// layouts.
		boolean swap = lifted && (owner[id] & 0xff) == C_SWAP && inSwap(px[id], py[id]);
		if (lifted && (owner[id] & 0xff) == C_MENU && inMenu(px[id], py[id])) menuGo = true;
		// The 0xf mask keeps the index inside the 16 slots.
		if ((owner[id] & 0xff) == C_GAME) game[(int) (owner[id] >> 8) & 0xf] = -1;
		// The camera is zeroed and its pending stop dropped, so stopSwipe cannot fire after the
		// lift.
		if (stick[1] == id && mobile)
		{
			removeCallbacks(stopSwipe);
			swipeY = 0; swipeX = 0;
		}
		// Frees whichever stick this finger held.
		for (int s = 0; s < 2; s++)
			if (stick[s] == id) stick[s] = -1;
		down[id] = false;
		owner[id] = C_NONE;
		faceOf[id] = 0;
		return swap;
	}

	@Override public boolean onTouchEvent(MotionEvent e)
	{
		// The mobile layout gives every touch to blackFlagTouch, except while the pause menu is
		// open and blackFlagTouch is not editing.
		if (mobile && blackFlagTouch != null && (blackFlagTouch.editing || !menuOpen)) return blackFlagTouch.touch(e);
		if (menuOpen) return menuTouch(e);
		int idx = e.getActionIndex();
		boolean swap = false, gameMoved = false;
		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Masking with 0x3f keeps ids inside the 64-slot arrays.
				begin(e.getPointerId(idx) & 0x3f, e.getX(idx), e.getY(idx), e.getEventTime());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				int id = e.getPointerId(idx) & 0x3f;
				// Read before end clears the owner.
				boolean wasGame = (owner[id] & 0xff) == C_GAME;
				swap = end(id, true);
				// Resends the remaining game fingers so the game sees this one gone.
				if (wasGame) pushGame();
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// Every pointer is moved, and game fingers are sent once after the loop.
				for (int i = 0; i < e.getPointerCount(); i++)
				{
					int id = e.getPointerId(i) & 0x3f;
					move(id, e.getX(i), e.getY(i), e.getEventTime());
					if ((owner[id] & 0xff) == C_GAME) gameMoved = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// Lifts every finger with lifted false, so no layout switch or menu opening
				// follows.
				for (int i = 0; i < 64; i++) end(i, false);
				pushGame();
				break;
			default:
				break;
		}
		if (gameMoved) pushGame();
		// Runs after every event, so the buttons and axes always match the fingers.
		recompute();
		// Both the layout switch and the menu opening come after recompute, and both call reset,
		// which lifts every finger.
		if (swap) nextLayout();
		if (menuGo)
		{
			menuGo = false;
			menuSet(true);
		}
		return true;
	}

	/** The layout button: Mobile goes to 3D, Tap to 2D, 2D to 3D (Mobile on
	 *  Black Flag), and 3D to Tap where the game allows it, else to 2D. */
	void nextLayout()
	{
		// The cycle: 2D, 3D, then Tap where nativeOpMode allows it, else back to 2D. blackFlag
		// games go 2D, Mobile, 3D, then Tap or 2D.
		int mode;
		if (mobile) mode = 1;
		else if (tap) mode = 0;
		else if (!full) mode = blackFlag ? 3 : 1;
		else mode = nativeOpMode() == 0 ? 2 : 0;
		// Lifts the fingers while the old flags still hold, so neutral input is sent before the
		// layout changes.
		reset();
		mobile = blackFlag && mode == 3;
		full = mode == 1 || mobile;
		tap = mode == 2;
		// Saved under the same key that the constructor reads.
		prefs.edit().putInt(blackFlag ? "BlackFlagTouchLayout" : "DmPadLayout", mode).apply();
		invalidate();
	}

	/** Lift every finger. */
	void reset()
	{
		// Also clears blackFlagTouch, then every finger and game slot.
		if (blackFlagTouch != null) blackFlagTouch.reset();
		for (int i = 0; i < 64; i++) end(i, false);
		// The slots are cleared even if end missed one; pushGame then sends an empty list.
		Arrays.fill(game, -1);
		pushGame();
		recompute();
	}

	// ============================================================
	// Drawing
	// ============================================================

	void shape(Canvas canvas, Path path, boolean on)
	{
		// Every control is filled, then outlined in the same path.
		fill.setColor(on ? ON : IDLE);
		canvas.drawPath(path, fill);
		canvas.drawPath(path, line);
	}

	void label(Canvas canvas, String s, float x, float y, float size, boolean on)
	{
		if (s == null) return;
		text.setTextSize(size);
		text.setColor(on ? TEXT_ON : TEXT);
		Paint.FontMetrics fm = text.getFontMetrics();
		// ascent is negative, so subtracting half of ascent plus descent centres the text's height
		// on y; CENTER alignment centres it on x.
		canvas.drawText(s, x, y - (fm.ascent + fm.descent) / 2f, text);
	}

	static Path circle(float cx, float cy, float r)
	{
		Path path = new Path();
		path.addCircle(cx, cy, r, Path.Direction.CW);
		return path;
	}

	/** A circle drawn out to a point in the direction a. */
	static Path drop(float cx, float cy, float r, double a)
	{
		// The tip is 1.45 radii out. The edges meet the circle 46.4 degrees either side of the
		// direction, and the arc sweeps the remaining 267.2 degrees.
		double tip = K_DROP_TIP * r;
		double half = Math.acos(r / tip);
		Path path = new Path();
		double from = a - half;
		path.moveTo((float) (Math.cos(from) * r + cx), (float) (Math.sin(from) * r + cy));
		path.lineTo((float) (Math.cos(a) * tip + cx), (float) (Math.sin(a) * tip + cy));
		double to = a + half;
		path.lineTo((float) (cx + Math.cos(to) * r), (float) (cy + r * Math.sin(to)));
		path.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), (float) Math.toDegrees(to),
				(float) (360.0 - Math.toDegrees(half * 2.0)));
		path.close();
		return path;
	}

	/** One arm of the d-pad, pointing away from the centre at angle a (0 = up). */
	static Path arm(float cx, float cy, float R, float h, float b, double a)
	{
		// Local points, with negative y outward: a square end R out, shoulders at b + h, and a
		// point b from the centre. With units 48, 17 and 11, the arm is 34 wide from 28 to 48
		// units and points in to 11.
		float[][] p = new float[][]{
				{-h, -R}, {h, -R}, {h, -(b + h)}, {0, -b}, {-h, -(b + h)}};
		double c = Math.cos(a), s = Math.sin(a);
		Path path = new Path();
		for (int i = 0; i < 5; i++)
		{
			// Rotates each point by a. At a = π/2 the arm points right, since screen y grows
			// downward.
			float x = (float) (cx + p[i][0] * c - p[i][1] * s);
			float y = (float) (cy + p[i][0] * s + p[i][1] * c);
			if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
		}
		path.close();
		return path;
	}

	/** The frame-rate counter, every half second. */
	void fpsTick()
	{
		long frames = nativeFrames();
		long now = SystemClock.elapsedRealtime();
		// The first tick after fpsSet only records a baseline, so the text appears 500 ms later.
		// For example, 15 frames over 500 ms shows "30 fps".
		if (fpsAt != 0 && now > fpsAt)
		{
			fps = String.format(Locale.ROOT, "%.0f fps", (frames - fpsFrames) * 1000.0 / (now - fpsAt));
			invalidate();
		}
		fpsFrames = frames;
		fpsAt = now;
		// Reschedules itself until fpsSet removes it.
		fpsH.postDelayed(fpsRun, 500);
	}

	void fpsSet(boolean on)
	{
		// Removing the pending tick first keeps a toggle from starting a second loop.
		fpsH.removeCallbacks(fpsRun);
		fpsOn = on;
		fps = null;
		fpsAt = 0;
		if (on) fpsTick(); else invalidate();
	}

	void fpsDraw(Canvas canvas)
	{
		if (fps == null) return;
		if (fpsPaint == null)
		{
			fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fpsPaint.setTypeface(Typeface.DEFAULT_BOLD);
			fpsPaint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
		}
		// Top left, 16 units tall, scaled with the controls.
		float u = u();
		fpsPaint.setTextSize(16f * u);
		fpsPaint.setColor(Color.argb(230, 255, 255, 255));
		canvas.drawText(fps, 12f * u, u * 26f, fpsPaint);
	}

	@Override protected void onDraw(Canvas canvas)
	{
		// Drawn first, so the counter shows under every mode, the menu included.
		fpsDraw(canvas);
		// Mirrors the touch handover in onTouchEvent.
		if (mobile && blackFlagTouch != null && (blackFlagTouch.editing || !menuOpen))
		{
			blackFlagTouch.draw(canvas);
			return;
		}
		if (menuOpen)
		{
			menuDraw(canvas);
			return;
		}
		float u = u();
		long held = faceBits | dpadBits | btnBits;
		// With a controller the controls hide, but the menu button below still draws at its fade
		// alpha.
		if (!padOff)
		{
			// Tap draws only the layout and menu buttons.
			if (!tap)
			{
				for (int i = 0; i <= 3; i++)
				{
					// B_A through B_Y are bits 0 to 3, so the bit index is the face index.
					boolean on = (held >> i & 1) != 0;
					shape(canvas, circle(faceX(i), faceY(i), faceR()), on);
					label(canvas, NAMES[i], faceX(i), faceY(i), 20f * u, on);
				}
				for (int b : K_BTNS)
				{
					if (fullOnly(b) && !full) continue;
					boolean on = (held >> b & 1) != 0;
					if (isDrop(b))
					{
						// The right shoulders point up-right, the left ones up-left.
						boolean right = b == B_ZR || b == B_R;
						// -π/4 points up and right, because y grows downward.
						shape(canvas, drop(dropCx(b), dropCy(b), dropR(b),
								right ? -Math.PI / 4 : -3 * Math.PI / 4), on);
						label(canvas, NAMES[b], dropCx(b), dropCy(b), 16f * u, on);
					}
					else if (isClick(b))
					{
						shape(canvas, circle(clickCx(b), clickCy(), K_CLICK_R * u), on);
						label(canvas, NAMES[b], clickCx(b), clickCy(), 13f * u, on);
					}
					else
					{
						RectF r = pill(b);
						Path path = new Path();
						path.addRoundRect(r, r.height() / 2f, r.height() / 2f, Path.Direction.CW);
						shape(canvas, path, on);
						label(canvas, NAMES[b], r.centerX(), r.centerY(), u * 18f, on);
					}
				}
				if (full)
				{
					// Rotations of 0, π/2, π and 3π/2 point up, right, down and left, matching
					// this order.
					int[] arms = {B_UP, B_RIGHT, B_DOWN, B_LEFT};
					for (int i = 0; i < 4; i++)
						shape(canvas, arm(dpadCx(), dpadCy(), dpadR(), u * K_ARM_W, u * K_ARM_IN, i * Math.PI / 2),
								(held >> arms[i] & 1) != 0);
				}
				// A translucent base, then the knob displaced by knob(0) and filled while held.
				fill.setColor(RING);
				canvas.drawCircle(homeX(), homeY(), stickR(0), fill);
				canvas.drawCircle(homeX(), homeY(), stickR(0), line);
				float[] k = knob(0);
				float kr = K_KNOB_R * u;
				shape(canvas, circle(homeX() + k[0], homeY() + k[1], kr), stick[0] >= 0);
				canvas.drawCircle(homeX() + k[0], homeY() + k[1], kr * 0.62f, line);
			}
			shape(canvas, circle(swapCx(), swapCy(), u * K_SWAP_R), swapHeld);
			label(canvas, layoutName(), swapCx(), swapCy(), 12f * u, swapHeld);
		}
		float alpha = menuAlpha();
		if (alpha > 0f)
		{
			float r = u * K_SWAP_R;
			float box = 1.3f * r;
			// The button is drawn into a layer at the fade alpha; a box of 1.3 radii covers the
			// circle and its stroke.
			int saved = canvas.saveLayerAlpha(menuCx() - box, menuCy() - box, menuCx() + box, menuCy() + box,
					(int) (alpha * 255f));
			shape(canvas, circle(menuCx(), menuCy(), r), menuHeld);
			label(canvas, "\u2261", menuCx(), menuCy(), u * 18f, menuHeld);
			canvas.restoreToCount(saved);
		}
	}

	// ============================================================
	// The pause menu
	// ============================================================

	int menuN() { return hasLauncher() ? 7 : GameStart.hasBlackFlagTextLanguage(getContext()) ? 8 : 6; }

	/** The entry on a row. */
	int menuId(int row)
	{
		// With a launcher: rows 0 to 4 are resume, layout, counter, save and leave, then share and
		// screen. blackFlag games: 0 to 2, then language, driver, quality, screen and share.
		// Otherwise: 0 to 2, then leave, share and screen.
		if (hasLauncher())
		{
			if (row == 6) return M_SCREEN;
			if (row == 5) return M_SHARE;
			return row;
		}
		if (GameStart.hasBlackFlagTextLanguage(getContext()))
		{
			if (row == 3) return M_LANGUAGE;
			if (row == 4) return M_DRIVER;
			if (row == 5) return M_QUALITY;
			if (row == 6) return M_SCREEN;
			if (row == 7) return M_SHARE;
		}
		else
		{
			if (row == 5) return M_SCREEN;
			if (row == 4) return M_SHARE;
			if (row == 3) return M_LEAVE;
		}
		return row;
	}

	/** Open or close the menu; the game pauses while it is open. */
	void menuSet(boolean open)
	{
		// Asking for the current state does nothing.
		if (open == menuOpen) return;
		if (open)
		{
			// Lifts every finger, so nothing stays held while the game is paused.
			reset();
			// If the game cannot pause, no menu opens; it goes to the launcher or home screen
			// instead.
			if (!hold(true))
			{
				toLauncher();
				return;
			}
			menuSel = 0;
			menuDown = -1;
		}
		else hold(false);
		menuOpen = open;
		invalidate();
	}

	// False when nativePause is missing, and the UnsatisfiedLinkError is caught and logged.
	boolean hold(boolean on)
	{
		try { return nativePause(on); }
		catch (UnsatisfiedLinkError e)
		{
			nativeLog("gamepad: menu: this game's host is older than the pause menu");
			return false;
		}
	}

	/** The menu's unit, shrunk so that every row fits on the screen. */
	float menuUnit()
	{
		// For example, 7 rows take 7*46 + 48 + 10 = 380 units, so 300 px of room gives 0.79 px per
		// unit, unless baseU is smaller.
		float room = Math.max(1f, cornerB0() - safeT() - dp * 20f);
		return Math.min(baseU(), room / (menuN() * K_MENU_ROW + K_MENU_HEAD + K_MENU_PAD));
	}

	RectF menuBox()
	{
		float mu = menuUnit();
		// The width is capped at 90% of the safe width.
		float w = Math.min(baseU() * K_MENU_W, (safeR() - safeL()) * 0.9f);
		float h = (menuN() * K_MENU_ROW + K_MENU_HEAD + K_MENU_PAD) * mu;
		float cx = (safeL() + safeR()) / 2f;
		// Centred between the safe top and the raw bottom, so the raise setting does not move it.
		float cy = (safeT() + cornerB0()) / 2f;
		return new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
	}

	RectF menuRow(int row)
	{
		RectF box = menuBox();
		float mu = menuUnit();
		// Rows start below the header and are inset by the padding on each side.
		float top = box.top + (row * K_MENU_ROW + K_MENU_HEAD) * mu;
		float pad = K_MENU_PAD * mu;
		return new RectF(box.left + pad, top, box.right - pad, mu * K_MENU_ROW + top);
	}

	/** The row under a finger, or -1. */
	int menuRowAt(float x, float y)
	{
		int n = menuN();
		for (int i = 0; i < n; i++)
			if (menuRow(i).contains(x, y)) return i;
		return -1;
	}

	String menuLabel(int row)
	{
		int id = menuId(row);
		if (id == M_LANGUAGE) return tr("Text language", "\u042f\u0437\u044b\u043a \u0442\u0435\u043a\u0441\u0442\u0430");
		if (id == M_DRIVER) return tr("Vulkan driver", "\u0414\u0440\u0430\u0439\u0432\u0435\u0440 Vulkan");
		if (id == M_QUALITY)
			return tr("Render quality",
					"\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0440\u0435\u043d\u0434\u0435\u0440\u0430");
		if (id == M_SCREEN) return tr("Screen format", "\u0424\u043e\u0440\u043c\u0430\u0442 \u044d\u043a\u0440\u0430\u043d\u0430");
		if (id == M_SHARE)
			return tr("Share log",
					"\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u043b\u043e\u0433\u043e\u043c");
		if (id == M_RESUME) return tr("Resume", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c");
		if (id == M_LAYOUT)
			return tr("Touch controls",
					"\u0421\u0435\u043d\u0441\u043e\u0440\u043d\u043e\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435");
		if (id == M_FPS)
			return tr("Frame-rate counter", "\u0421\u0447\u0451\u0442\u0447\u0438\u043a \u043a\u0430\u0434\u0440\u043e\u0432");
		if (id == M_SAVE) return "Export or import the save\u2026";
		// Only the leave row is left here; its label depends on whether a launcher exists.
		if (hasLauncher()) return "Back to the launcher";
		return tr("Home screen", "\u041d\u0430 \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u044d\u043a\u0440\u0430\u043d");
	}

	/** The current value shown on a row, or null. */
	String menuValue(int row)
	{
		int id = menuId(row);
		// Rows that return null show no value, and controller left and right do nothing on them.
		if (id == M_LANGUAGE) return GameStart.TEXT_LANGUAGES[GameStart.blackFlagLanguageIndex(getContext())].label;
		if (id == M_DRIVER) return GameStart.driverLabel(GameStart.driverMode(getContext()));
		if (id == M_QUALITY)
		{
			String q = GameStart.renderQuality(getContext());
			if ("720".equals(q))
				return tr("720p (Performance)",
						"720p (\u041f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c)");
			if ("900".equals(q)) return "900p";
			return tr("1080p (Sharpness)", "1080p (\u0427\u0451\u0442\u043a\u043e\u0441\u0442\u044c)");
		}
		if (id == M_SCREEN) return aspectLabel(aspectMode());
		if (id == M_LAYOUT) return layoutName();
		if (id == M_FPS) return fpsOn ? tr("On", "\u0412\u043a\u043b.") : tr("Off", "\u0412\u044b\u043a\u043b.");
		return null;
	}

	void chooseBlackFlagLanguage()
	{
		final Context context = getContext();
		final int selected = GameStart.blackFlagLanguageIndex(context);
		new AlertDialog.Builder(context)
				.setTitle(tr("Text language", "\u042f\u0437\u044b\u043a \u0442\u0435\u043a\u0441\u0442\u0430"))
				.setSingleChoiceItems(GameStart.blackFlagLanguageNames(), selected, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
						// Picking the current language just closes the dialog without saving.
						if (which == selected) return;
						GameStart.setBlackFlagTextLanguage(context, GameStart.TEXT_LANGUAGES[which].code);
						Toast.makeText(context, tr("Restart the game to apply the language.",
								"\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438 \u0438\u0433\u0440\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u044f\u0437\u044b\u043a."),
								Toast.LENGTH_LONG).show();
						invalidate();
					}
				})
				.setNegativeButton(tr("Cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"), null)
				.show();
	}

	void chooseDriver()
	{
		final Context context = getContext();
		final String[] modes = {"auto", "system", "turnip"};
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) labels[i] = GameStart.driverLabel(modes[i]);
		String mode = GameStart.driverMode(context);
		// Any mode other than auto or system checks the third row.
		int checked = "auto".equals(mode) ? 0 : "system".equals(mode) ? 1 : 2;
		new AlertDialog.Builder(context)
				.setTitle(tr("Vulkan driver", "\u0414\u0440\u0430\u0439\u0432\u0435\u0440 Vulkan"))
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
						GameStart.setDriverMode(context, modes[which]);
						Toast.makeText(context, tr("Restart the game to apply the driver.",
								"\u0414\u0440\u0430\u0439\u0432\u0435\u0440 \u0441\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b."),
								Toast.LENGTH_LONG).show();
						// Turnip without its file: ask for one.
						if ("turnip".equals(modes[which]) && !GameStart.turnipFile(context).isFile()
								&& context instanceof Activity)
						{
							// The picker's result returns to the activity under
							// GameStart.PICK_DRIVER.
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
									.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
							((Activity) context).startActivityForResult(intent, GameStart.PICK_DRIVER);
						}
						invalidate();
					}
				})
				.setNegativeButton(tr("Cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"), null)
				.show();
	}

	void chooseRenderQuality()
	{
		final Context context = getContext();
		final String[] qualities = {"720", "900", "1080"};
		String[] labels = {tr("720p (Performance)",
				"720p (\u041f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c)"),
				"900p", tr("1080p (Sharpness)", "1080p (\u0427\u0451\u0442\u043a\u043e\u0441\u0442\u044c)")};
		String q = GameStart.renderQuality(context);
		// Any other stored value checks the 720 row.
		int checked = "900".equals(q) ? 1 : "1080".equals(q) ? 2 : 0;
		new AlertDialog.Builder(context)
				.setTitle(tr("Render quality",
						"\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0433\u0440\u0430\u0444\u0438\u043a\u0438"))
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
						// Picking the current quality saves nothing and shows no notice.
						if (qualities[which].equals(GameStart.renderQuality(context))) return;
						GameStart.setRenderQuality(context, qualities[which]);
						Toast.makeText(context, tr("Restart the game to apply render quality.",
								"\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438 \u0438\u0433\u0440\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0433\u0440\u0430\u0444\u0438\u043a\u0438."),
								Toast.LENGTH_LONG).show();
						invalidate();
					}
				})
				.setNegativeButton(tr("Cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"), null)
				.show();
	}

	String aspectLabel(String mode)
	{
		// Any unrecognised mode is labelled as Auto.
		if ("fullscreen".equals(mode))
			return tr("Full screen", "\u041d\u0430 \u0432\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d");
		if ("stretch".equals(mode))
			return tr("Stretch to fill",
					"\u0420\u0430\u0441\u0442\u044f\u043d\u0443\u0442\u044c \u043d\u0430 \u0432\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d");
		if ("16:9".equals(mode))
			return tr("16:9 (Original)", "16:9 (\u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b)");
		return tr("Auto (recommended)",
				"\u0410\u0432\u0442\u043e (\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f)");
	}

	/** Black Flag chooses between full screen and 16:9; other games take the
	 *  general dialog. */
	void chooseScreenFormat()
	{
		if (!GameStart.hasBlackFlagTextLanguage(getContext()))
		{
			chooseScreenFormat(false);
			return;
		}
		String[] labels = {aspectLabel("fullscreen"), aspectLabel("16:9")};
		new AlertDialog.Builder(getContext())
				.setTitle(tr("Screen format", "\u0424\u043e\u0440\u043c\u0430\u0442 \u044d\u043a\u0440\u0430\u043d\u0430"))
				.setSingleChoiceItems(labels, GameStart.blackFlagFullscreen(prefs) ? 0 : 1,
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						// The notice shows only if the choice differs from the format in effect
						// since launch, which the constructor applied.
						boolean fullscreen = which == 0;
						prefs.edit().putString(GameStart.BLACK_FLAG_ASPECT_PREF, fullscreen ? "fullscreen" : "16:9").apply();
						if (fullscreen != GameStart.blackFlagFullscreenAtLaunch)
							Toast.makeText(getContext(), tr("Screen format applies after restarting the game",
									"\u0424\u043e\u0440\u043c\u0430\u0442 \u044d\u043a\u0440\u0430\u043d\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b"),
									Toast.LENGTH_LONG).show();
						d.dismiss();
						invalidate();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** The screen format of this game, or the default for every game. */
	void chooseScreenFormat(final boolean global)
	{
		final String[] modes = {"auto", "16:9", "stretch"};
		String[] labels = {aspectLabel(modes[0]), aspectLabel(modes[1]), aspectLabel(modes[2])};
		final String key = global ? "screen_aspect.default" : aspectKey();
		String current = global ? prefs.getString(key, "auto") : aspectMode();
		// indexOf gives -1 for an unknown stored value, so no row is checked.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(global
						? tr("Default screen format",
								"\u0424\u043e\u0440\u043c\u0430\u0442 \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e")
						: tr("Screen format", "\u0424\u043e\u0440\u043c\u0430\u0442 \u044d\u043a\u0440\u0430\u043d\u0430"))
				.setSingleChoiceItems(labels, Arrays.asList(modes).indexOf(current), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						prefs.edit().putString(key, modes[which]).apply();
						// Reapplied from the effective mode, so a global change stretches this
						// game only if it has no format of its own.
						nativeStretch("stretch".equals(aspectMode()));
						// Stretching applies at once; the rest need a restart.
						if (which != 2)
							Toast.makeText(getContext(), tr("Screen format applies after restarting the game",
									"\u0424\u043e\u0440\u043c\u0430\u0442 \u044d\u043a\u0440\u0430\u043d\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b"),
									Toast.LENGTH_LONG).show();
						invalidate();
						d.dismiss();
					}
				})
				.setNegativeButton(tr("Cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"), null);
		if (!global)
		{
			builder.setPositiveButton(tr("Use default", "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e"),
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					// Removing the game's key makes aspectMode fall back to the global default.
					prefs.edit().remove(key).apply();
					nativeStretch("stretch".equals(aspectMode()));
					invalidate();
				}
			});
			builder.setNeutralButton(tr("Global default", "\u0414\u043b\u044f \u0432\u0441\u0435\u0445 \u0438\u0433\u0440"),
					new DialogInterface.OnClickListener()
			{
				// Opens the same dialog on the global key.
				public void onClick(DialogInterface d, int which) { chooseScreenFormat(true); }
			});
		}
		builder.show();
	}

	void menuAct(int row)
	{
		int id = menuId(row);
		// Every menu action gives one haptic tap.
		performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		if (id == M_RESUME) menuSet(false);
		else if (id == M_LAYOUT) nextLayout();
		else if (id == M_FPS) fpsSet(!fpsOn);
		else if (id == M_LANGUAGE) chooseBlackFlagLanguage();
		else if (id == M_DRIVER) chooseDriver();
		else if (id == M_QUALITY) chooseRenderQuality();
		else if (id == M_SCREEN) chooseScreenFormat();
		else if (id == M_SHARE) Diag.share(getContext());
		else if (id == M_SAVE)
		{
			// Closing first resumes the game, then the launcher opens on the running game's
			// screen.
			menuSet(false);
			toLauncher(true);
		}
		else if (id == M_LEAVE)
		{
			menuSet(false);
			toLauncher();
		}
		invalidate();
	}

	/** A row acts when a touch goes down and up on it; the menu button closes the menu. */
	boolean menuTouch(MotionEvent e)
	{
		// Only the first finger's down and up matter; POINTER_DOWN and POINTER_UP events are
		// ignored.
		int action = e.getActionMasked();
		float x = e.getX(e.getActionIndex()), y = e.getY(e.getActionIndex());
		if (action == MotionEvent.ACTION_DOWN)
		{
			// -2 for the menu button, a row, or -1 for nothing.
			menuDown = inMenu(x, y) ? -2 : menuRowAt(x, y);
			if (menuDown >= 0) menuSel = menuDown;
			invalidate();
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			int pressed = menuDown;
			menuDown = -1;
			// Acts only if the lift lands on the same target as the press.
			if (pressed == -2 && inMenu(x, y))
			{
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				menuSet(false);
			}
			else if (pressed >= 0 && menuRowAt(x, y) == pressed) menuAct(pressed);
		}
		else if (action == MotionEvent.ACTION_CANCEL) menuDown = -1;
		return true;
	}

	void menuKeyUi(int key)
	{
		if (key == MK_TOGGLE)
		{
			menuSet(!menuOpen);
			return;
		}
		if (!menuOpen) return;
		// Wraps around: from row 0, (0 + n - 1) % n gives the last row.
		if (key == MK_UP) menuSel = (menuSel + menuN() - 1) % menuN();
		else if (key == MK_DOWN) menuSel = (menuSel + 1) % menuN();
		else if (key == MK_OK) menuAct(menuSel);
		else if (key == MK_BACK) menuSet(false);
		else if ((key == MK_LEFT || key == MK_RIGHT) && menuValue(menuSel) != null) menuAct(menuSel);
		invalidate();
	}

	/** A controller's key for the menu, from any thread. */
	public static void menuKey(final int k)
	{
		// Called from any thread, so the work runs on the main looper, where the view lives.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{ public void run()
		{
			if (view != null) view.menuKeyUi(k);
		} });
	}

	void menuDraw(Canvas canvas)
	{
		float mu = menuUnit();
		RectF box = menuBox();
		if (menuPaint == null)
		{
			menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			menuPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		Paint p = menuPaint;
		// Dims the whole screen behind the box.
		canvas.drawColor(Color.argb(140, 0, 0, 0));
		p.setColor(Color.argb(238, 28, 28, 32));
		float corner = 16f * mu;
		canvas.drawRoundRect(box, corner, corner, p);
		p.setTextSize(mu * 15f);
		Paint.FontMetrics fm = p.getFontMetrics();
		p.setColor(Color.argb(150, 255, 255, 255));
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(tr("Paused", "\u041f\u0430\u0443\u0437\u0430"), box.centerX(),
				box.top + K_MENU_HEAD * mu / 2f - (fm.ascent + fm.descent) / 2f, p);
		p.setTextSize(17f * mu);
		Paint.FontMetrics rowFm = p.getFontMetrics();
		int n = menuN();
		for (int i = 0; i < n; i++)
		{
			RectF row = menuRow(i);
			float baseline = row.centerY() - (rowFm.ascent + rowFm.descent) / 2f;
			String value = menuValue(i);
			if (i == menuSel)
			{
				p.setColor(Color.argb(56, 255, 255, 255));
				float rc = 10f * mu;
				canvas.drawRoundRect(row, rc, rc, p);
			}
			p.setColor(Color.argb(235, 255, 255, 255));
			p.setTextAlign(Paint.Align.LEFT);
			float pad = 14f * mu;
			canvas.drawText(menuLabel(i), row.left + pad, baseline, p);
			if (value != null)
			{
				p.setColor(Color.argb(150, 255, 255, 255));
				p.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(value, row.right - pad, baseline, p);
			}
		}
		// Always drawn in full as pressed while open; tapping it closes the menu.
		shape(canvas, circle(menuCx(), menuCy(), u() * K_SWAP_R), true);
		label(canvas, "\u2261", menuCx(), menuCy(), u() * 18f, true);
	}

	boolean hasLauncher()
	{
		// Looked up once and cached in launcher.
		if (launcher < 0)
		{
			Context c = getContext();
			try
			{
				c.getPackageManager().getActivityInfo(new ComponentName(c, Launcher.class), 0);
				launcher = 1;
			}
			catch (PackageManager.NameNotFoundException e) { launcher = 0; }
		}
		return launcher == 1;
	}

	void toLauncher() { toLauncher(false); }

	/** Back to the launcher, on the running game's screen where asked; without
	 *  a launcher, to the home screen. */
	void toLauncher(boolean toGame)
	{
		Context c = getContext();
		Intent intent = new Intent(c, Launcher.class);
		if (!hasLauncher())
		{
			// Without a launcher, every route goes to the home screen.
			c.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			nativeLog("gamepad: menu: a game app has no launcher; to the home screen");
			return;
		}
		// REORDER_TO_FRONT brings an existing launcher forward instead of starting another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		String running = null;
		// The "running" entry of the "app" preferences; when it is absent, the plain launcher
		// opens.
		if (toGame) running = c.getSharedPreferences("app", Context.MODE_PRIVATE).getString("running", null);
		if (running != null) intent.putExtra("game", running);
		c.startActivity(intent);
		nativeLog("gamepad: menu: " + (running != null ? "to the launcher's screen of " + running : "back to the launcher"));
	}

	// ============================================================
	// Self-checks
	// ============================================================

	/** A made-up touch event. */
	MotionEvent ev(int action, int[] ids, float[][] points)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		// One pointer per id, from a touchscreen, with downT as the down time of the gesture.
		return MotionEvent.obtain(downT, SystemClock.uptimeMillis(), action, ids.length, props, coords, 0, 0, 1f,
				1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	void send(MotionEvent e)
	{
		onTouchEvent(e);
		// Dispatched directly to onTouchEvent, then recycled.
		e.recycle();
	}

	void press(float x, float y)
	{
		downT = SystemClock.uptimeMillis();
		send(ev(MotionEvent.ACTION_DOWN, new int[]{0}, new float[][]{{x, y}}));
	}

	void release(float x, float y)
	{
		send(ev(MotionEvent.ACTION_UP, new int[]{0}, new float[][]{{x, y}}));
	}

	void check(String what, boolean ok)
	{
		checks++;
		if (!ok) fails++;
		nativeLog("gamepad check: " + what + " " + (ok ? "ok" : "FAILED"));
	}

	// One press and release, checking the exact bits while held and 0 after.
	void tapCheck(String name, float x, float y, long bits)
	{
		press(x, y);
		check(name + " pressed", lastBtn == bits);
		release(x, y);
		check(name + " released", lastBtn == 0);
	}

	void mobileCheck()
	{
		if (!mobile || padOff)
		{
			nativeLog("mobile check: profile inactive");
			return;
		}
		fails = 0; checks = 0;
		reset();
		// The left finger, at 27% and 78%, lies in the floating-stick zone below 34% across and
		// past 55% down; the right finger, at 58% across, is past the 48% line.
		float lx = getWidth() * 0.27f, ly = getHeight() * 0.78f;
		float rx = getWidth() * 0.58f, ry = getHeight() * 0.51f;
		press(lx, ly);
		check("floating stick begins neutral", stick[0] == 0 && lastAx[0] == 0 && lastAx[1] == 0);
		// The first finger moves a full radius right, for +32767 on the left X axis; the second
		// swipes; the third holds A.
		final float[][] points = {{lx + stickR(0), ly}, {rx, ry}, {faceX(0), faceY(0)}};
		final int[] ids = {0, 1, 2};
		// The second finger down (pointer index 1), then the third (index 2).
		send(ev(MotionEvent.ACTION_POINTER_2_DOWN, new int[]{0, 1}, new float[][]{points[0], points[1]}));
		send(ev(MotionEvent.ACTION_POINTER_3_DOWN, ids, points));
		// Only the second finger moves, by 24 units, so only the swipe camera changes.
		points[1][0] += u() * 24f;
		send(ev(MotionEvent.ACTION_MOVE, ids, points));
		check("move, swipe and A together", lastAx[0] == 32767 && lastAx[2] > 0 && lastBtn == 1);
		// 90 ms is past the 45 ms stopSwipe delay, so the swipe must have stopped while the others
		// stay held.
		postDelayed(new Runnable()
		{ public void run()
		{
			check("stationary swipe stops while movement and A stay held",
					lastAx[2] == 0 && lastAx[0] == 32767 && lastBtn == 1);
			send(ev(MotionEvent.ACTION_CANCEL, ids, points));
			check("cancel releases all controls",
					lastBtn == 0 && lastAx[0] == 0 && lastAx[2] == 0 && stick[1] < 0 && stick[0] < 0);
			nativeLog("mobile check: " + checks + " checks, " + fails + " failed");
		} }, 90);
	}

	void selfCheck()
	{
		fails = 0; checks = 0;
		reset();
		if (padOff)
		{
			nativeLog("gamepad check: a controller is connected, the touch controls are hidden: not checked");
			return;
		}
		// Presses the layout button until 3D is active (full, not tap, not mobile).
		while (!full || tap || mobile)
		{
			press(swapCx(), swapCy());
			release(swapCx(), swapCy());
		}
		check("the layout button gives 3D", full && !tap);
		String[] faces = {"A", "B", "X", "Y"};
		for (int i = 0; i <= 3; i++) tapCheck(faces[i], faceX(i), faceY(i), 1L << i);
		for (int b : K_BTNS)
		{
			float x = isDrop(b) ? dropCx(b) : isClick(b) ? clickCx(b) : pill(b).centerX();
			float y = isDrop(b) ? dropCy(b) : isClick(b) ? clickCy() : pill(b).centerY();
			tapCheck(NAMES[b], x, y, 1L << b);
		}
		// 0.7 radii out is past the quarter-radius dead centre.
		float off = dpadR() * 0.7f;
		tapCheck("D-pad up", dpadCx(), dpadCy() - off, 1L << B_UP);
		tapCheck("D-pad right", dpadCx() + off, dpadCy(), 1L << B_RIGHT);
		tapCheck("D-pad down", dpadCx(), dpadCy() + off, 1L << B_DOWN);
		tapCheck("D-pad left", dpadCx() - off, dpadCy(), 1L << B_LEFT);
		// Equal offsets sit at 45 degrees, which must set two bits.
		float diag = off * 0.7f;
		tapCheck("D-pad up-right", dpadCx() + diag, dpadCy() - diag, 1L << B_UP | 1L << B_RIGHT);
		press(homeX(), homeY());
		send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{homeX() + stickR(0), homeY()}}));
		check("left stick right = +32767", lastAx[0] == 32767 && lastAx[1] == 0);
		send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{homeX(), homeY() - stickR(0)}}));
		check("left stick up = +32767 (up is positive)", lastAx[0] == 0 && lastAx[1] == 32767);
		release(homeX(), homeY() - stickR(0));
		check("left stick released = 0", lastAx[0] == 0 && lastAx[1] == 0);
		// At five sixths of the width, inside the right area, so the touch takes the right stick.
		float rx = getWidth() - getWidth() * K_RSWIPE / 2f;
		float ry = getHeight() * 0.45f;
		press(rx, ry);
		send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{rx - stickR(1), ry}}));
		check("right stick left = -32767", lastAx[2] == -32767 && lastAx[3] == 0);
		release(rx - stickR(1), ry);
		check("right stick released = 0", lastAx[2] == 0 && lastAx[3] == 0);
		// 1.4 face radii above X is outside the face grab, so the right stick takes it.
		float bx = faceX(2), by = faceY(2) - faceR() * 1.4f;
		press(bx, by);
		send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{stickR(1) + bx, by}}));
		check("beside the face buttons: right stick right = +32767",
				lastBtn == 0 && lastAx[2] == 32767 && lastAx[3] == 0);
		release(bx + stickR(1), by);
		check("and released = 0", lastAx[2] == 0 && lastAx[3] == 0);
		downT = SystemClock.uptimeMillis();
		send(ev(MotionEvent.ACTION_DOWN, new int[]{0}, new float[][]{{faceX(0), faceY(0)}}));
		// The second finger down, at pointer index 1.
		send(ev(MotionEvent.ACTION_POINTER_2_DOWN, new int[]{0, 1}, new float[][]{{faceX(0), faceY(0)}, {homeX(), homeY()}}));
		send(ev(MotionEvent.ACTION_MOVE, new int[]{0, 1},
				new float[][]{{faceX(0), faceY(0)}, {homeX() + stickR(0), homeY()}}));
		check("two fingers: A held and the left stick right", lastBtn == 1 && lastAx[0] == 32767);
		send(ev(MotionEvent.ACTION_POINTER_UP, new int[]{0, 1},
				new float[][]{{faceX(0), faceY(0)}, {homeX() + stickR(0), homeY()}}));
		check("first finger up: the stick stays, A released", lastBtn == 0 && lastAx[0] == 32767);
		send(ev(MotionEvent.ACTION_UP, new int[]{1}, new float[][]{{homeX() + stickR(0), homeY()}}));
		check(String.format(Locale.ROOT,
				"size %.2f (set %.2f), inset %.0f px (set %.2f), raise %.0f px (set %.2f): every control inside the screen",
				padScale(), scaleSet, insetPx(), insetSet, raisePx(), raiseSet),
				homeX() - stickR(0) >= 0f && faceX(0) + faceR() <= getWidth() && homeY() + stickR(0) <= getHeight()
				&& faceY(1) + faceR() <= getHeight() && dropCy(B_ZL) - dropR(B_ZL) >= 0f
				&& dropCx(B_ZL) - dropR(B_ZL) >= 0f && dropCx(B_ZR) + dropR(B_ZR) <= getWidth());
		check("the left stick's touch area below the shoulder buttons'",
				homeY() - stickR(0) * K_STICK_GRAB > dropCy(B_L) + dropR(B_L) * 1.35f);
		check("the left group's touch area clear of the face buttons'",
				cornerL() + u() * K_LEFT_REACH < faceX(3) - faceR() * 1.25f);
		// The middle of the screen is away from every control, so this finger goes to slot 0.
		int before = gameTouches;
		press(getWidth() / 2f, getHeight() / 2f);
		check("a touch in the middle goes to the game's touch screen", gameTouches > before && game[0] >= 0);
		release(getWidth() / 2f, getHeight() / 2f);
		check("and is lifted", game[0] < 0);
		// The menu steps run only when the game can pause; the pause is released straight away
		// before the menu button is pressed.
		if (hold(true))
		{
			hold(false);
			press(menuCx(), menuCy());
			release(menuCx(), menuCy());
			check("\u2261 opens the pause menu", menuOpen);
			press(faceX(0), faceY(0));
			check("no control under the menu reaches the game", lastBtn == 0);
			release(faceX(0), faceY(0));
			boolean was = fpsOn;
			RectF row = menuRow(2);
			press(row.centerX(), row.centerY());
			release(row.centerX(), row.centerY());
			check("its frame-rate counter row turns the counter " + (was ? "off" : "on"), fpsOn != was && menuOpen);
			press(row.centerX(), row.centerY());
			release(row.centerX(), row.centerY());
			check("and back", fpsOn == was);
			menuSel = 0;
			menuKeyUi(MK_UP);
			check("a controller's up goes round to the last row", menuSel == menuN() - 1);
			check("the save row is there with a launcher only",
					menuN() == 7 == hasLauncher() && menuId(3) == M_SAVE == hasLauncher());
			menuKeyUi(MK_DOWN);
			menuKeyUi(MK_OK);
			check("down and A on Resume close it", !menuOpen);
			menuKeyUi(MK_TOGGLE);
			check("a controller's Mode key opens it", menuOpen);
			menuKeyUi(MK_BACK);
			check("and B closes it", !menuOpen);
		}
		else nativeLog("gamepad check: no game is running, or its host is older than the pause menu: not checked");
		nativeLog("gamepad check: " + checks + " checks, " + fails + " failed");
		// Cycles until neither full nor tap is set, leaving 2D.
		while (full || tap)
		{
			press(swapCx(), swapCy());
			release(swapCx(), swapCy());
		}
	}

	// ============================================================
	// Controllers
	// ============================================================

	/** A real gamepad or joystick is connected. */
	static boolean anyPad()
	{
		for (int id : InputDevice.getDeviceIds())
		{
			InputDevice dev = InputDevice.getDevice(id);
			// Virtual devices and those without a controller number are skipped.
			if (dev == null || dev.isVirtual() || dev.getControllerNumber() <= 0)
				continue;
			int src = dev.getSources();
			if ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
				return true;
		}
		return false;
	}

	void padsChanged()
	{
		boolean off = anyPad();
		// The mobile layout hides on physical input instead; it returns when
		// no controller is left.
		if (mobile && blackFlagTouch != null)
		{
			// Only brings blackFlagTouch back when no controller is left; padOff is never set in
			// this layout.
			if (!off) blackFlagTouch.show();
			return;
		}
		// Acts only on a change, so repeated device events cause no reset.
		if (off != padOff)
		{
			padOff = off;
			reset();
			menuReveal();
			invalidate();
			nativeLog("gamepad: " + (off ? "a controller is connected: the touch controls hide"
					: "no controller: touch controls"));
		}
	}

	/** Input from a physical controller: the mobile layout hides. */
	public static void physicalInput()
	{
		// Called from any thread; the work runs on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{ public void run()
		{
			if (view != null && view.mobile && view.blackFlagTouch != null) view.blackFlagTouch.hide();
		} });
	}

	// ============================================================
	// Start, and what the host calls
	// ============================================================

	/** Show the touch controls over the activity once its window is attached. */
	public static void start(final Activity activity)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() { public void run()
		{
			final View decor = activity.getWindow().getDecorView();
			// Until the decor view has a window token the popup cannot be shown, so this retries
			// every 100 ms.
			if (decor.getWindowToken() == null)
			{
				// Not attached yet: try again shortly.
				main.postDelayed(this, 100);
				return;
			}
			ctx = activity.getApplicationContext();
			// The view takes the activity, so its dialogs can show; ctx takes the application
			// context.
			view = new Gamepad(activity);
			view.setPadSize(nativeEnv("DM_PAD_SCALE"),
					nativeEnv("DM_PAD_INSET"),
					nativeEnv("DM_PAD_RAISE"));
			// Not focusable, so keys keep going to the activity.
			popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
			popup.setTouchable(true);
			popup.setFocusable(false);
			// Lets the popup window extend past the screen decor bounds, so it can cover the
			// cutout areas.
			popup.setClippingEnabled(false);
			popup.setAttachedInDecor(false);
			popup.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
			InputManager im = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
			// A new start replaces the listener of the one before, as shakeStart does.
			if (pads != null) im.unregisterInputDeviceListener(pads);
			im.registerInputDeviceListener(pads = new InputManager.InputDeviceListener() {
				public void onInputDeviceAdded(int id) { view.padsChanged(); }
				public void onInputDeviceRemoved(int id) { view.padsChanged(); }
				public void onInputDeviceChanged(int id) { view.padsChanged(); }
			}, main);
			// Applies the controller state that holds at start.
			view.padsChanged();
			shakeStart(activity);
			nativeLog("gamepad: touch controls shown (" + view.layoutName()
					+ ((view.scaleSet == 1f && view.insetSet == 0f && view.raiseSet == 0f) ? ""
						: String.format(Locale.ROOT, ", size %.0f%%, inset %.0f%%, height %.0f%%",
							view.scaleSet * 100f, view.insetSet * 100f, view.raiseSet * 100f))
					+ ")");
			if ("1".equals(nativeEnv("DM_SHOW_FPS"))) view.fpsSet(true);
			// "stage1" runs blackFlagTouch.check in the mobile layout only, "mobile" runs
			// mobileCheck, and any other value except "0" runs selfCheck, each after 1.5 s.
			String pt = nativeEnv("DM_PAD_TEST");
			if ("stage1".equals(pt) && view.mobile)
				main.postDelayed(new Runnable()
				{ public void run() { view.blackFlagTouch.check(); } }, 1500);
			else if ("mobile".equals(pt))
				main.postDelayed(new Runnable()
				{ public void run() { view.mobileCheck(); } }, 1500);
			else if (pt != null && !pt.equals("0"))
				main.postDelayed(new Runnable()
				{ public void run() { view.selfCheck(); } }, 1500);
		} });
	}

	/** Lift every finger, from any thread. */
	public static void reset_()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{ public void run()
		{
			if (view != null) view.reset();
		} });
	}

	/** Rumble at a strength from 0 to 1, or stop at 0: on a controller with a
	 *  motor, else on the device. */
	public static void rumble(float amp)
	{
		Vibrator vib = null;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice d = InputDevice.getDevice(id);
			// The first controller with a vibrator wins; otherwise the device's own is used.
			if (d == null || d.getControllerNumber() <= 0) continue;
			if (d.getVibrator() != null && d.getVibrator().hasVibrator())
			{ vib = d.getVibrator(); break; }
		}
		if (vib == null && ctx != null)
			vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib == null || !vib.hasVibrator()) return;
		// A strength of 0 or less cancels the rumble.
		if (amp <= 0f) { vib.cancel(); return; }
		// Amplitude maps 0..1 to 1..255, so 0.5 gives 128; vibrators without amplitude control
		// take the default.
		int a = vib.hasAmplitudeControl()
				? Math.max(1, Math.min(255, Math.round(amp * 255f))) : VibrationEffect.DEFAULT_AMPLITUDE;
		// Each call starts a one-second pulse, so rumble held longer than that takes another call.
		vib.vibrate(VibrationEffect.createOneShot(1000, a),
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build());
	}

	/** Shaking the phone shakes the controller. */
	static SensorEventListener shake;
	static void shakeStart(Context c)
	{
		SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accel == null)
		{
			nativeLog("gamepad: no accelerometer, shaking the phone does nothing");
			return;
		}
		// The threshold in G, 1.5 unless DM_SHAKE_G gives a positive one.
		String env = System.getenv("DM_SHAKE_G");
		// The threshold in G; an unparsable or non-positive value keeps 1.5.
		double g = 1.5;
		if (env != null)
		{
			try { if (Double.parseDouble(env) > 0) g = Double.parseDouble(env); }
			catch (NumberFormatException e) {}
		}
		final double threshold = g;
		// A new start replaces the listener of the one before, so listeners don't pile up.
		if (shake != null) sm.unregisterListener(shake);
		sm.registerListener(shake = new SensorEventListener()
		{
			// A slowly following estimate of gravity; a shake is what the
			// reading carries beyond it.
			double gx, gy, gz; boolean init;
			long last = -1; double peak;
			boolean on;
			public void onSensorChanged(SensorEvent e)
			{
				// Readings are divided by 9.81 to give G.
				double x = e.values[0] / 9.81, y = e.values[1] / 9.81, z = e.values[2] / 9.81;
				if (!init) { gx = x; gy = y; gz = z; init = true; }
				double excess = Math.sqrt((x - gx) * (x - gx) + (y - gy) * (y - gy) + (z - gz) * (z - gz));
				// Gravity follows at 2% per sample. At the requested 16667 µs, about 60 Hz, it
				// settles over roughly 50 samples, close to 0.8 s.
				gx += (x - gx) * 0.02; gy += (y - gy) * 0.02; gz += (z - gz) * 0.02;
				// Each new shake starts with a fresh peak; last stamps the latest spike in
				// nanoseconds.
				if (excess > threshold) { if (last < 0) peak = 0; last = e.timestamp; peak = Math.max(peak, excess); }
				boolean shaking = last >= 0 && e.timestamp - last < 120_000_000L; // held 0.12 s past the last spike
				if (!shaking && last >= 0)
				{
					nativeLog(String.format("gamepad: phone shaken (peak %.1f G)", peak));
					last = -1;
				}
				// nativeShake is called only when the shaking state changes.
				if (shaking != on) { on = shaking; nativeShake(shaking); }
			}
			public void onAccuracyChanged(Sensor s, int a) {}
		}, accel, 16667, new Handler(Looper.getMainLooper()));
		nativeLog(String.format("gamepad: shaking the phone shakes the controller (threshold %.2f G)", threshold));
	}

	// ============================================================
	// Text input
	// ============================================================

	public static String ask(Activity activity, String title, String body, String hint, String initial, int maxChars)
	{
		// Calls the byte form with no minimum; a cancelled dialog gives null.
		byte[] answer = ask(activity, bytes(title), bytes(body), bytes(hint), bytes(initial), maxChars, 0);
		return answer == null ? null : text(answer);
	}

	static byte[] bytes(String value) { return value == null ? null : value.getBytes(StandardCharsets.UTF_8); }
	// Null comes back as an empty string, so callers never get null from here.
	static String text(byte[] value) { return value == null ? "" : new String(value, StandardCharsets.UTF_8); }

	/** A text box for the game, asked from a worker thread: the UTF-8 answer,
	 *  or null where it was cancelled. OK stays disabled below `minChars`. */
	public static byte[] ask(Activity activity, byte[] titleBytes, byte[] bodyBytes, byte[] hintBytes,
			byte[] initialBytes, int maxChars, int minChars)
	{
		String title = text(titleBytes), body = text(bodyBytes), hint = text(hintBytes), initial = text(initialBytes);
		// A minimum above the maximum could never be met.
		if (maxChars > 0) minChars = Math.min(minChars, maxChars);
		final String[] value = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		final int min = minChars;
		// The calling thread waits on the latch until OK, Cancel or a cancel counts it down.
		// Called on the main thread, this posted runnable could never run.
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run()
		{
			LinearLayout column = new LinearLayout(activity);
			column.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (activity.getResources().getDisplayMetrics().density * 20);
			column.setPadding(pad, pad / 2, pad, 0);
			if (body != null && !body.isEmpty())
			{
				TextView label = new TextView(activity);
				label.setText(body);
				column.addView(label);
			}
			final EditText input = new EditText(activity);
			input.setSingleLine(true);
			input.setText(initial);
			// Puts the cursor at the end of the initial text.
			input.setSelection(input.getText().length());
			if (!hint.isEmpty()) input.setHint(hint);
			// The length limit counts UTF-16 chars, not bytes.
			if (maxChars > 0) input.setFilters(new InputFilter[]
					{ new InputFilter.LengthFilter(maxChars) });
			column.addView(input);
			AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
					.setTitle(title != null && !title.isEmpty() ? title : null)
					.setView(column)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{ public void onClick(DialogInterface d, int w) { value[0] = input.getText().toString(); done.countDown(); } })
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{ public void onClick(DialogInterface d, int w) { done.countDown(); } })
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{ public void onCancel(DialogInterface d) { done.countDown(); } })
					.create();
			dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
			input.requestFocus();
			final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Set once for the initial text, then kept current by the watcher.
			ok.setEnabled(input.length() >= min);
			input.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					ok.setEnabled(s.length() >= min);
				}
			});

			// Optional self-test of the minimum and of non-ASCII text.
			if ("2".equals(nativeEnv("DM_TEXT_TEST")))
			{
				// One second after showing: logs whether a single character enables OK, then
				// enters a non-ASCII value and presses OK.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					public void run()
					{
						input.setText("Z");
						nativeLog("text box check: minimum " + min + ", OK with 1 character "
								+ (ok.isEnabled() ? "enabled" : "disabled"));
						input.setText("Zelda\uD83D\uDE00"); ok.performClick();
					}
				}, 1000);
			}
		} });
		// An interrupted wait is treated as a cancel.
		try { done.await(); } catch (InterruptedException error) { return null; }
		// value stays null on Cancel or cancel, so null marks that case.
		return value[0] != null ? value[0].getBytes(StandardCharsets.UTF_8) : null;
	}

	// Implemented by the host's native library; every call in this class goes through these.
	static native int nativeDefaultLayout();
	static native String nativeEnv(String key);
	static native long nativeFrames();
	// Only the first count entries of each array are filled.
	static native void nativeGameTouch(int[] slots, float[] xs, float[] ys, int count);
	static native void nativeLog(String msg);
	static native int nativeOpMode();
	// True when the game is now paused or resumed as asked; menuSet opens the menu only on true.
	static native boolean nativePause(boolean on);
	static native void nativeShake(boolean on);
	static native void nativeStretch(boolean on);
	static native String nativeTitleId();
	// buttons holds one bit per B_ number; each axis runs from -32767 to 32767, with right and up
	// positive.
	static native void nativeTouchPad(long buttons, int lx, int ly, int rx, int ry);
}
