/*
 * Draws a touch gamepad overlay on the Gamepad view and turns multi-touch input into a controller
 * button mask plus four stick axes, which publish() sends through Gamepad.nativeTouchPad. touch()
 * routes each pointer through start, motion and finish: target() assigns the pointer to a control,
 * the movement pointer drives the left stick, and the camera pointer adds up deltas that doFrame,
 * posted to the Choreographer through tick(), smooths into right-stick values while it also
 * animates press feedback. Positions, sizes, opacity and options round-trip as JSON through
 * snapshot/apply and an AtomicFile. A settings dialog and a drag editor change them, and the
 * editor keeps a snapshot that cancel restores. All of this state lives in instance fields shared
 * by the view callbacks, the dialog callbacks and the frame callback.
 */
package org.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AtomicFile;
import android.view.Choreographer;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FrameCallback so that tick() can post doFrame; the scheduled flag keeps at most one
 * callback pending at a time.
 */
final class BlackFlagTouch implements Choreographer.FrameCallback {
  /**
   * Indices A through RUN and LEFT through DOWN double as bit positions in the published mask (1L
   * << index). PAUSE and MAP reach the mask only through tapButton's pulse. GEAR, MOVE, LOOK and
   * SETTINGS never set a bit.
   */
  static final int A = 0; // Action
  static final int B = 1; // Action (parry/counter)
  static final int X = 2; // Blade
  static final int Y = 3; // Tool action
  static final int EYE = 4; // Eagle Vision
  static final int RCLICK = 5; // Right-stick click
  static final int L = 6; // Previous tool
  static final int R = 7; // Next target
  static final int AIM = 8; // Aim
  static final int RUN = 9; // Parkour
  static final int PAUSE = 10; // Pause
  static final int MAP = 11; // Minimap
  static final int LEFT = 12;
  static final int UP = 13;
  static final int RIGHT = 14;
  static final int DOWN = 15;
  static final int GEAR = 16; // Touch-only toggle for the D-pad slots
  static final int MOVE = 17; // Dynamic movement area/stick, not a controller bit
  static final int LOOK = 18; // Dynamic camera area
  // Opens the port settings; not a controller bit.
  static final int SETTINGS = 19;
  /**
   * Sizes every per-control array. defaults, russianNames and englishNames each hold exactly this
   * many entries, indexed by the constants above.
   */
  static final int COUNT = 20;

  // Controls whose version-1 default positions are migrated on load.
  static final int aligned[] = {A, B, X, Y, L, R, RUN};
  // Version-1 default positions of the aligned controls.
  static final float legacyAligned[][] = {
      {0.946f, 0.765f}, {0.907f, 0.904f}, {0.899f, 0.645f}, {0.821f, 0.818f},
      {0.797f, 0.560f}, {0.851f, 0.474f}, {0.784f, 0.690f}
  };
  /**
   * Each row holds a normalized x and y inside the safe area, plus a radius as a fraction of
   * height(). buttonRadius multiplies that radius by height() and size. For example, A at height
   * 1000 and size 1 has a radius of 0.058 × 1000 = 58 px.
   */
  static final float defaults[][] = {
      {0.946f, 0.7745f, 0.058f}, {0.8835f, 0.904f, 0.058f}, {0.8835f, 0.645f, 0.058f},
      {0.821f, 0.7745f, 0.058f}, {0.065f, 0.560f, 0.044f}, {0.964f, 0.430f, 0.041f},
      {0.775f, 0.520f, 0.041f}, {0.855f, 0.520f, 0.041f}, {0.060f, 0.310f, 0.062f},
      {0.745f, 0.720f, 0.070f}, {0.966f, 0.075f, 0.042f}, {0.230f, 0.810f, 0.153f},
      {0.057f, 0.704f, 0.037f}, {0.099f, 0.626f, 0.037f}, {0.141f, 0.704f, 0.037f},
      {0.099f, 0.785f, 0.037f}, {0.062f, 0.437f, 0.043f}, {0.206f, 0.700f, 0.310f},
      {0.720f, 0.440f, 0.260f}, {0.966f, 0.180f, 0.042f}
  };
  /**
   * Parallel to englishNames and indexed by control constant. controlNames() picks one of the two
   * arrays for zone labels, the editor toolbar and the element chooser.
   */
  static final String[] russianNames = {
      "Действие", "Парирование", "Клинок", "Инструмент", "Орлиное зрение", "Правый стик",
      "Предыдущий инструмент", "Следующая цель", "Прицел", "Паркур", "Пауза",
      "Миникарта", "Слот слева", "Верхний слот", "Слот справа", "Нижний слот",
      "Снаряжение", "Зона движения", "Зона обзора", "Настройки порта"
  };
  static final String[] englishNames = {
      "Interact", "Counter", "Blade", "Tool", "Eagle Vision", "Right stick", "Previous tool",
      "Next target", "Aim", "Parkour", "Pause", "Minimap", "Left slot", "Top slot",
      "Right slot", "Bottom slot", "Equipment", "Movement zone", "Camera zone",
      "Port settings"
  };

  /**
   * The owning view, which supplies the context, safe-area geometry, dp scale, translations and
   * invalidation.
   */
  final Gamepad pad;
  /**
   * One Paint is shared by all drawing. pen, fill and label reset its colour and style before each
   * use, so any new drawing code must configure it first.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  // Normalized control centres.
  final float[] x = new float[COUNT], y = new float[COUNT];
  // Per-control size multiplier.
  final float[] size = new float[COUNT];
  /**
   * pressed eases between 0 and 1 in doFrame. button() uses it to shrink and darken a held
   * control.
   */
  final float[] opacity = new float[COUNT], pressed = new float[COUNT];
  /**
   * Indexed by MotionEvent pointer id. Each entry holds the control that pointer grabbed in
   * start(), or -1 when the pointer is free.
   */
  final int[] owners = new int[32];
  /**
   * The start position drives the tap test and the stick offset. The last position is the
   * reference for the camera deltas between move events.
   */
  final float[] startX = new float[32], startY = new float[32], lastX = new float[32], lastY = new float[32];
  /**
   * Latches true once a pointer has travelled 7 dp from its start; from then on its release no
   * longer counts as a tap.
   */
  final boolean[] moved = new boolean[32];
  /**
   * Event time of each pointer's down, which finish() compares against the long-press timeout for
   * MAP taps.
   */
  final long[] began = new long[32];
  final AtomicFile file;
  /**
   * Themed context used for every dialog widget, so that switches, sliders and spinners match the
   * dialog theme.
   */
  final Context controlsTheme;

  String[] controlNames() {
    return "ru".equals(GameStart.blackFlagTextLanguage(pad.getContext()))
        ? russianNames
        : englishNames;
  }
  /**
   * originX/Y is the stick centre in view pixels. sx/sy is the stick offset in stick radii, with y
   * pointing up. dx/dy adds up camera motion in dp until the next frame consumes it. filteredX/Y
   * is the smoothed camera rate.
   */
  float originX, originY, sx, sy, dx, dy, filteredX, filteredY;
  /**
   * The drawn stick radius, which can be smaller than stickRadius() when the stick is fitted
   * beside the radar; motion() still normalizes by stickRadius().
   */
  float visualStickRadius;
  /**
   * Axis values span about ±32767. left is the pointer driving the stick and camera is the pointer
   * steering the view; -1 means none.
   */
  int lx, ly, rx, ry, left = -1, camera = -1;

  boolean auto = true, map = true, badges = false, haptics = true, letters = true, hidden, editing, scheduled, sprint, gear;
  /**
   * selection is the control being edited, and it also feeds the Size/Opacity sliders. editPointer
   * is the pointer dragging it, or -1.
   */
  int selection = MOVE, editPointer = -1;
  /**
   * Index of the editor toolbar box pressed on the down event, or -1. The action fires only on
   * release inside the same box.
   */
  int toolbar = -1;
  /**
   * apply() and the settings sliders keep the gains within 0.5–7 and decay within 35–50 ms.
   */
  float gainX = 4f, gainY = 4f, decay = 42f;
  /**
   * pulse holds momentary tap bits that endPulse clears. output is the last mask published.
   * frameClock and lastFrame are nanosecond times that pace doFrame; 0 means idle.
   */
  long pulse, output, frameClock, lastFrame;
  JSONObject editBackup;

  /**
   * defaults() runs before load() so that a 19-item profile, which skips SETTINGS, still leaves
   * that control at its default position.
   */
  BlackFlagTouch(Gamepad owner) {
    pad = owner;
    controlsTheme = new ContextThemeWrapper(
        pad.getContext(), android.R.style.Theme_Material_Dialog_Alert);
    file = new AtomicFile(new File(pad.getContext().getFilesDir(), "black-flag-touch.json"));
    Arrays.fill(owners, -1);
    defaults();
    load();
  }

  /**
   * Because max is applied last, low wins when low > high. For example, clamp(5, 3, 1) gives
   * max(3, 1) = 3. buttonCenterX relies on this when a button is wider than half the area.
   */
  static float clamp(float value, float low, float high) {
    return Math.max(low, Math.min(high, value));
  }

  /**
   * Resets only the layout and the persisted options. Runtime state such as gear, hidden and touch
   * ownership is left untouched.
   */
  void defaults() {
    for (int i = 0; i < COUNT; i++) {
      x[i] = defaults[i][0];
      y[i] = defaults[i][1];
      size[i] = 1f;
      opacity[i] = 1f;
    }
    auto = true;
    map = true;
    badges = false;
    haptics = true;
    letters = true;
    gainX = gainY = 4f;
    decay = 42f;
  }

  /**
   * Writes version 2 with one [x, y, size, opacity] array per control, which is the shape apply()
   * reads back.
   */
  JSONObject snapshot() throws JSONException {
    JSONObject o = new JSONObject();
    JSONArray items = new JSONArray();
    for (int i = 0; i < COUNT; i++) {
      items.put(new JSONArray().put(x[i]).put(y[i]).put(size[i]).put(opacity[i]));
    }
    return o.put("version", 2).put("items", items)
        .put("auto", auto).put("map", map).put("badges", badges)
        .put("haptics", haptics).put("letters", letters)
        .put("xGain", gainX).put("yGain", gainY).put("decay", decay);
  }

  /**
   * Each required key is read with a getter that throws JSONException when the key is missing,
   * possibly after earlier fields have already been assigned. load() recovers by calling
   * defaults(), and closeEditor turns the exception into IllegalStateException.
   */
  void apply(JSONObject o) throws JSONException {
    int version = o.getInt("version");
    if (version != 1 && version != 2) throw new JSONException("Unknown profile version");
    JSONArray items = o.getJSONArray("items");
    for (int i = 0; i < COUNT; i++) {
      // A 19-item profile has no SETTINGS entry; that control keeps its current position.
      if (i == SETTINGS && items.length() == 19) continue;
      // Any item count other than 19 or at least COUNT makes getJSONArray throw here.
      JSONArray v = items.getJSONArray(i);
      x[i] = clamp((float) v.getDouble(0), 0f, 1f);
      y[i] = clamp((float) v.getDouble(1), 0f, 1f);
      // Size and opacity use the same ranges as the editor sliders (0.55–1.65 and 0.18–1).
      size[i] = clamp((float) v.getDouble(2), 0.55f, 1.65f);
      opacity[i] = clamp((float) v.getDouble(3), 0.18f, 1f);
    }
    if (version == 1) {
      // Controls still at their exact version-1 positions move to the current defaults.
      for (int n = 0; n < aligned.length; n++) {
        int i = aligned[n];
        // The exact comparison works because a float stored as a JSON double and cast back gives
        // the same float, so untouched version-1 positions match exactly, while any hand-moved
        // control stays where it was.
        if (x[i] == legacyAligned[n][0] && y[i] == legacyAligned[n][1]) {
          x[i] = defaults[i][0];
          y[i] = defaults[i][1];
        }
      }
    }
    auto = o.getBoolean("auto");
    map = o.getBoolean("map");
    badges = o.getBoolean("badges");
    haptics = o.getBoolean("haptics");
    // letters is optional so that profiles written without it load with letters on.
    letters = o.has("letters") ? o.getBoolean("letters") : true;
    gainX = clamp((float) o.getDouble("xGain"), 0.5f, 7f);
    gainY = clamp((float) o.getDouble("yGain"), 0.5f, 7f);
    decay = clamp((float) o.getDouble("decay"), 35f, 50f);
  }

  /**
   * A missing file is the normal first-run case and falls back to defaults silently. Any other
   * read or parse error also falls back to defaults but is logged.
   */
  void load() {
    try {
      apply(new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)));
    } catch (FileNotFoundException none) {
      defaults();
    } catch (Exception error) {
      defaults();
      Gamepad.nativeLog("touch profile read: " + error);
    }
  }

  /**
   * AtomicFile writes to a side file and commits only in finishWrite, so a failure leaves the
   * previous profile intact. The boolean return lets closeEditor keep the editor open when the
   * write fails.
   */
  boolean save() {
    FileOutputStream stream = null;
    try {
      byte[] data = snapshot().toString().getBytes(StandardCharsets.UTF_8);
      stream = file.startWrite();
      stream.write(data);
      file.finishWrite(stream);
      return true;
    } catch (Exception error) {
      // stream is still null when snapshot() or startWrite() threw, and then there is no pending
      // write to discard.
      if (stream != null) file.failWrite(stream);
      Gamepad.nativeLog("touch profile write: " + error);
      Toast.makeText(pad.getContext(),
          pad.tr("Could not save the layout", "Не удалось сохранить раскладку"),
          Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * Both dimensions are floored at 1 px, so the divisions by width() and height() in the editor
   * never divide by zero.
   */
  float width() { return Math.max(1f, pad.safeR() - pad.safeL()); }
  float height() { return Math.max(1f, pad.cornerB0() - pad.safeT()); }
  float buttonRadius(int index) { return defaults[index][2] * height() * size[index]; }
  /**
   * Anchors the radar to the middle of the safe area, offset left by 0.364 of a 16:9 box, so wide
   * screens keep it in the same place relative to that box. For example, width 2400 and height
   * 1000 give min(2400, 1777.8) × 0.364 = 647.1, so radarX = safeL + 1200 − 647.1 = safeL + 552.9.
   */
  float radarX() {
    return pad.safeL() + width() / 2f
        - Math.min(width(), height() * 16f / 9f) * 0.364f;
  }
  /**
   * Radar geometry uses MAP's default y and radius and ignores the user's MAP size, so the
   * movement areas and the radar look area do not follow MAP edits.
   */
  float radarY() { return pad.safeT() + height() * defaults[MAP][1]; }
  float radarRadius() { return height() * defaults[MAP][2]; }
  /**
   * Gap between the radar centre and MAP's default x position; buttonCenterX adds it so that a MAP
   * at its default x sits on the radar. In the 2400×1000 example the shift is 552.9 − 0.230 × 2400
   * ≈ 0.9 px.
   */
  float mapShift() { return radarX() - pad.safeL() - defaults[MAP][0] * width(); }
  /**
   * The centre is clamped by the radius on both sides, so every button stays wholly inside the
   * safe area whatever x holds.
   */
  float buttonCenterX(int index) {
    float extra = index == MAP ? mapShift() : 0f;
    return pad.safeL()
        + clamp(x[index] * width() + extra, buttonRadius(index), width() - buttonRadius(index));
  }
  float buttonCenterY(int index) {
    return pad.safeT()
        + clamp(y[index] * height(), buttonRadius(index), height() - buttonRadius(index));
  }
  /**
   * Full stick radius, for example 0.113 × 1000 = 113 px at size 1. motion() normalizes drags by
   * this value, so a drag of one radius means full deflection.
   */
  float stickRadius() { return height() * 0.113f * size[MOVE]; }

  // Lower-left area, left of the radar, where a touch may start the movement stick.
  boolean inLegacyMovementArea(float cursorX, float cursorY) {
    float stickRadius = stickRadius();
    return cursorX >= 0f && cursorX < radarX() - radarRadius()
        && cursorY >= Math.min(pad.homeY() - stickRadius * 1.4f,
            pad.safeT() + height() * 0.640f)
        && cursorY <= pad.cornerB0();
  }

  // Places the movement stick origin near the touch and clear of the radar; false if nothing fits.
  boolean placeStick(float startX, float startY) {
    visualStickRadius = stickRadius();
    if (inLegacyMovementArea(startX, startY)) {
      // Fit the stick between the left safe edge and the radar, shrinking it if needed.
      float divider = radarX() - radarRadius() - pad.dp * 3f;
      float available = divider - pad.safeL();
      // Solves 2 × (1.3r + 2 dp) = available, so the ring plus its margin fits on both sides
      // between the safe edge and the divider.
      visualStickRadius = Math.min(
          stickRadius(), (available / 2f - pad.dp * 2f) / 1.3f);
      // When the fitted stick would fall under 45% of full size, the legacy fit is dropped, and
      // the general placement below is tried at full radius.
      if (visualStickRadius >= stickRadius() * 0.45f) {
        float margin = visualStickRadius * 1.3f + pad.dp * 2f;
        originX = clamp(startX, pad.safeL() + margin, divider - margin);
        originY = clamp(startY, pad.safeT() + margin, pad.cornerB0() - margin);
        return true;
      }
      visualStickRadius = stickRadius();
    }
    float margin = stickRadius() * 1.3f + pad.dp * 2f;
    float left = pad.safeL() + margin, right = pad.safeR() - margin;
    float top = pad.safeT() + margin, bottom = pad.cornerB0() - margin;
    // The safe area is too small to hold a full stick with its margin, so start() will turn the
    // touch into LOOK.
    if (left > right || top > bottom) return false;
    float boundedX = clamp(startX, left, right);
    float boundedY = clamp(startY, top, bottom);
    float mx = radarX(), my = radarY();
    // The stick ring plus its margin must clear the radar ring by 3 dp.
    float clearance = radarRadius() + margin + pad.dp * 3f;
    double offsetX = boundedX - mx, offsetY = boundedY - my;
    float distance = (float) Math.hypot(offsetX, offsetY);
    if (distance >= clearance) {
      originX = boundedX;
      originY = boundedY;
      return true;
    }

    // Push the origin just outside the radar's clearance ring: first along the touch
    // direction, then in the four cardinal directions, keeping the one nearest the touch.
    float bestOriginX = 0f, bestOriginY = 0f, bestDistance = Float.POSITIVE_INFINITY;
    // i = 0 tries the touch's own direction, and i = 1..4 try 0°, 90°, 180° and 270°. Because
    // screen y points down, 90° lies below the radar. The extra pixel places each candidate
    // strictly outside the clearance ring, and candidates outside the bounds are dropped.
    for (int i = 0; i < 5; i++) {
      // A touch exactly on the radar centre has no direction, so only the four cardinal candidates
      // are tried.
      if (i == 0 && distance == 0f) continue;
      float angle = i == 0 ? (float) Math.atan2(offsetY, offsetX) : (float) ((i - 1) * Math.PI / 2f);
      float candidateX = mx + (clearance + 1f) * (float) Math.cos(angle);
      float candidateY = my + (clearance + 1f) * (float) Math.sin(angle);
      if (candidateX < left || candidateX > right || candidateY < top || candidateY > bottom) continue;
      float candidateDistance = (float) Math.hypot(candidateX - startX, candidateY - startY);
      if (candidateDistance < bestDistance) {
        bestOriginX = candidateX;
        bestOriginY = candidateY;
        bestDistance = candidateDistance;
      }
    }
    // No candidate fitted within the bounds, so the caller falls back to LOOK.
    if (!Float.isFinite(bestDistance)) return false;
    originX = bestOriginX;
    originY = bestOriginY;
    return true;
  }

  /**
   * Ellipse test in radius units. MOVE and LOOK are 1.55 times wider than tall, matching the ovals
   * zone() draws. For example, radius 100 and offset (140, 0) give 140 / 100 / 1.55 ≈ 0.90, which
   * is inside.
   */
  boolean hit(int index, float cursorX, float cursorY) {
    float normalizedX = (cursorX - buttonCenterX(index)) / buttonRadius(index);
    float normalizedY = (cursorY - buttonCenterY(index)) / buttonRadius(index);
    if (index == MOVE || index == LOOK) normalizedX /= 1.55f;
    return normalizedX * normalizedX + normalizedY * normalizedY <= 1f;
  }

  // Movement may start in the legacy area or in a band directly above the radar.
  boolean inDefaultMovementArea(float cursorX, float cursorY) {
    float stickRadius = stickRadius();
    float radarTop = radarY() - radarRadius();
    float distanceFromMap = Math.abs(cursorX - radarX());
    // The band above the radar is the radar's width plus half a stick radius on each side, and two
    // stick radii tall, ending at the radar's top.
    float halfTrackWidth = radarRadius() + stickRadius * 0.5f;
    return inLegacyMovementArea(cursorX, cursorY) || (distanceFromMap <= halfTrackWidth
        && cursorY >= radarTop - stickRadius * 2f && cursorY <= radarTop);
  }

  int target(float cursorX, float cursorY) {
    // Consider all normal buttons, pick the one nearest its centre relative to its radius,
    // then use map and remaining zones.
    int best = -1;
    float bestScale = Float.MAX_VALUE;
    for (int index = 0; index < COUNT; index++) {
      // The D-pad slots are hit only while gear is on or the editor is open, matching which
      // buttons draw() shows.
      if (index == MAP || index == MOVE || index == LOOK
          || (index >= LEFT && index <= DOWN && !gear && !editing)) continue;
      float scale = (float) Math.hypot(
          cursorX - buttonCenterX(index), cursorY - buttonCenterY(index)) / buttonRadius(index);
      // Allows 6% slack beyond the rim, and the smallest ratio wins among overlapping buttons. For
      // example, a touch 50 px from a 58 px button scores 0.86 and beats one at 0.95 on a
      // neighbour.
      if (scale <= 1.06f && scale < bestScale) {
        best = index;
        bestScale = scale;
      }
    }
    if (best >= 0) return best;
    // Outside the editor, MAP wins only while the minimap tap option is on. Otherwise the radar
    // check below turns the touch into LOOK.
    if ((map || editing) && hit(MAP, cursorX, cursorY)) return MAP;
    // Outside the editor a touch on the radar looks and the movement areas move;
    // the editor uses only the zones' own shapes.
    if (!editing && Math.hypot(cursorX - radarX(), cursorY - radarY()) <= radarRadius()) return LOOK;
    if (!editing && inDefaultMovementArea(cursorX, cursorY)) return MOVE;
    if (hit(LOOK, cursorX, cursorY)) return LOOK;
    if (hit(MOVE, cursorX, cursorY)) return MOVE;
    // Anything left over steers the camera, so no touch is ever ignored.
    return LOOK;
  }

  void buzz() {
    if (haptics) pad.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
  }

  void show() {
    if (hidden) {
      hidden = false;
      pad.invalidate();
    }
  }

  void hide() {
    // Hiding is refused while editing or while the port menu is open. reset() first releases
    // everything, so no control stays held while the overlay is invisible.
    if (!hidden && !editing && !pad.menuOpen) {
      reset();
      hidden = true;
      pad.invalidate();
    }
  }

  /**
   * Clears every pointer, the stick, the camera, the tap pulse and the pending frame. publish()
   * then sends an all-zero mask with centred axes.
   */
  void reset() {
    Arrays.fill(owners, -1);
    editPointer = -1;
    camera = left = -1;
    sprint = false;
    pulse = 0;
    dx = dy = filteredX = filteredY = 0f;
    sx = sy = 0f;
    lx = ly = rx = ry = 0;
    pad.removeCallbacks(endPulse);
    Choreographer.getInstance().removeFrameCallback(this);
    scheduled = false;
    frameClock = lastFrame = 0;
    Arrays.fill(pressed, 0f);
    publish();
    pad.invalidate();
  }

  final Runnable endPulse = new Runnable() { @Override public void run() { pulse = 0; publish(); } };

  /**
   * Reposting endPulse restarts the 85 ms window, so taps that land within it share one window and
   * all their bits stay set until it ends.
   */
  void tapButton(int id) {
    pulse |= 1L << id;
    publish();
    pad.removeCallbacks(endPulse);
    pad.postDelayed(endPulse, 85L);
  }

  /**
   * Held bits come from the owners with indices A..RUN and LEFT..DOWN. PAUSE and MAP appear only
   * through pulse. The same values are also mirrored into pad.lastBtn and pad.lastAx.
   */
  void publish() {
    long value = pulse;
    for (int owner : owners) {
      if ((owner >= A && owner <= RUN) || (owner >= LEFT && owner <= DOWN)) {
        value |= 1L << owner;
      }
    }
    // Sprinting holds the Parkour button.
    if (sprint) value |= 1L << RUN;
    output = value;
    Gamepad.nativeTouchPad(value, lx, ly, rx, ry);
    pad.lastBtn = value;
    pad.lastAx[0] = lx;
    pad.lastAx[1] = ly;
    pad.lastAx[2] = rx;
    pad.lastAx[3] = ry;
  }

  void start(int pointer, float cursorX, float cursorY, long now) {
    int target = target(cursorX, cursorY);
    // A second movement touch, or one where placeStick finds no room, steers the camera instead.
    if (target == MOVE && (left >= 0 || !placeStick(cursorX, cursorY))) {
      target = LOOK;
    }
    owners[pointer] = target;
    startX[pointer] = lastX[pointer] = cursorX;
    startY[pointer] = lastY[pointer] = cursorY;
    moved[pointer] = false;
    began[pointer] = now;
    if (target == MOVE) {
      left = pointer;
      sx = sy = 0f;
    } else if (target == LOOK && camera < 0) {
      camera = pointer;
    }
    // Camera and minimap touches give no haptic tick.
    if (target != LOOK && target != MAP) buzz();
    publish();
    // Starts the frame loop so the press animation begins.
    tick();
    pad.invalidate();
  }

  void motion(int pointer, float cursorX, float cursorY) {
    int owner = owners[pointer];
    if (owner < 0) return;
    float distance = (float) Math.hypot(cursorX - startX[pointer], cursorY - startY[pointer]);
    // This 7 dp threshold matches the tap test in finish(), so a pointer that has moved can never
    // count as a tap.
    if (!moved[pointer] && distance >= pad.dp * 7f) {
      moved[pointer] = true;
      // A dragged Parkour or Aim touch also steers the camera when no other finger does.
      if ((owner == RUN || owner == AIM) && camera < 0) {
        camera = pointer;
        lastX[pointer] = cursorX;
        lastY[pointer] = cursorY;
      }
    }
    if (pointer == left) {
      final float stickRadius = stickRadius();
      // The offset is measured from the touch start rather than from originX/Y, so clamping the
      // origin in placeStick does not bias the input. Screen y is flipped, so up is positive.
      sx = (cursorX - startX[pointer]) / stickRadius;
      sy = (startY[pointer] - cursorY) / stickRadius;
      float radius = (float) Math.hypot(sx, sy);
      float clampedRadius = Math.min(1f, radius);
      // Ease the inner part of the stick's travel for finer control.
      if (clampedRadius <= 0.55f) {
        // Continuous at 0.55. For example, 0.275 becomes 0.55 × 0.5^1.25 ≈ 0.231, so ly ≈ 32767 ×
        // 0.231 ≈ 7575 for a straight-up push.
        clampedRadius = 0.55f * (float) Math.pow(clampedRadius / 0.55f, 1.25);
      }
      lx = radius == 0f ? 0 : Math.round(32767f * clampedRadius * sx / radius);
      ly = radius == 0f ? 0 : Math.round(32767f * clampedRadius * sy / radius);
      // Forward means within 45° of straight up.
      boolean forward = sy > 0f && Math.abs(sx) <= sy;
      // Pushing forward past the rim starts sprinting; it stops once the stick falls below 0.95.
      sprint = auto && forward && (sprint ? radius >= 0.95f : radius > 1.15f);
    }
    if (pointer == camera) {
      // Deltas are converted to dp so camera speed does not depend on screen density. doFrame
      // consumes and clears them.
      dx += (cursorX - lastX[pointer]) / pad.dp;
      dy += (lastY[pointer] - cursorY) / pad.dp;
      tick();
    }
    lastX[pointer] = cursorX;
    lastY[pointer] = cursorY;
  }

  void finish(int pointer, float cursorX, float cursorY, long now) {
    int owner = owners[pointer];
    if (owner < 0) return;
    // A tap requires that the pointer never crossed 7 dp and that it also lifts within 7 dp of its
    // start.
    boolean tap = !moved[pointer]
        && Math.hypot(cursorX - startX[pointer], cursorY - startY[pointer]) < pad.dp * 7f;
    if (pointer == left) {
      left = -1;
      sx = sy = 0f;
      lx = ly = 0;
      sprint = false;
    }
    if (pointer == camera) {
      camera = -1;
      dx = dy = filteredX = filteredY = 0f;
      rx = ry = 0;
    }
    owners[pointer] = -1;
    // PAUSE, SETTINGS, MAP and GEAR act on release and only for taps. MAP must additionally lift
    // before the long-press timeout.
    if (owner == PAUSE && tap) tapButton(PAUSE);
    if (owner == SETTINGS && tap) settings();
    if (owner == MAP && tap && now - began[pointer] < ViewConfiguration.getLongPressTimeout()) {
      tapButton(MAP);
    }
    // Toggles whether the D-pad slots are drawn and hit-tested.
    if (owner == GEAR && tap) gear = !gear;
    publish();
    tick();
    pad.invalidate();
  }

  /**
   * While the editor is open, every event goes to editorTouch. Every event is consumed.
   * ACTION_MOVE updates all pointers and then publishes once.
   */
  boolean touch(MotionEvent event) {
    if (editing) return editorTouch(event);
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int id = event.getPointerId(index);
    if (action == MotionEvent.ACTION_CANCEL) {
      reset();
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      show();
      start(id, event.getX(index), event.getY(index), event.getEventTime());
    } else if (action == MotionEvent.ACTION_MOVE) {
      for (int i = 0; i < event.getPointerCount(); i++) {
        motion(event.getPointerId(i), event.getX(i), event.getY(i));
      }
      publish();
      pad.invalidate();
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      finish(id, event.getX(index), event.getY(index), event.getEventTime());
    }
    return true;
  }

  void tick() {
    if (!scheduled) {
      scheduled = true;
      Choreographer.getInstance().postFrameCallback(this);
    }
  }

  /**
   * value / rawMagnitude is the direction cosine, and the mapped magnitude scales it. For example,
   * raw 0.5 gives 0.2 + 0.8 × 0.5^0.85 ≈ 0.644, or about 21100 along that direction. Below 0.004
   * the axis is 0.
   */
  static int axis(float value, float rawMagnitude) {
    // Any camera motion past the dead zone gets at least 20% deflection.
    if (rawMagnitude < 0.004f) return 0;
    float magnitude = Math.min(1f, rawMagnitude);
    float mapped = 0.2f + 0.8f * (float) Math.pow(magnitude, 0.85);
    return Math.round(32767f * mapped * value / rawMagnitude);
  }

  @Override public void doFrame(long now) {
    scheduled = false;
    // The camera filter runs on a fixed 60 Hz cadence.
    long cadence = 16_666_667L;
    // Frames that arrive under 16.32 ms after the cadence grid are skipped and reposted, which
    // caps the filter at about 60 Hz on faster displays.
    if (lastFrame != 0 && now - lastFrame < 16_316_667L) {
      tick();
      return;
    }
    // elapsed is measured from the last processed frame. The first frame after idle assumes
    // exactly one cadence.
    long elapsed = lastFrame == 0 ? cadence : now - frameClock;
    // After a gap over 50 ms the grid restarts at now. Otherwise it advances by whole steps: for
    // example, 33.5 ms late gives (33.5 + 0.35) / 16.67 = 2 steps, so lastFrame moves ahead by
    // 33.33 ms.
    if (lastFrame == 0 || now - lastFrame > 50_000_001L) {
      lastFrame = now;
    } else {
      long steps = Math.max(1, (now - lastFrame + 350_000L) / cadence);
      lastFrame += steps * cadence;
    }
    frameClock = now;
    float elapsedMs = clamp(elapsed / 1_000_000f, 8f, 50f);
    // The filter is an exponential low-pass filter. With decay 42 and 16.67 ms, retention is about
    // 0.672. A 10 dp drag at gain 4 targets 10 × 4 / 16.67 / 0.75 ≈ 3.2, so filteredX moves about
    // 33% of the way there.
    float retention = (float) Math.exp(-elapsedMs / decay);
    filteredX = retention * filteredX + (1 - retention) * dx * gainX / elapsedMs / 0.75f;
    filteredY = retention * filteredY + (1 - retention) * dy * gainY / elapsedMs / 0.75f;
    dy = dx = 0f;
    float magnitude = (float) Math.hypot(filteredX, filteredY);
    int publishedRX = axis(filteredX, magnitude);
    int publishedRY = axis(filteredY, magnitude);
    // Publishes only on a change, so a steady camera does not resend identical values every frame.
    if (publishedRX != rx || publishedRY != ry) {
      rx = publishedRX;
      ry = publishedRY;
      publish();
    }
    boolean animating = false;
    for (int i = 0; i < COUNT; i++) {
      // A control counts as held if its bit is in output or if any pointer owns it. This also
      // covers MAP, GEAR, SETTINGS and the zones. The ease has a 32 ms time constant and snaps
      // within 0.015.
      boolean held = i <= DOWN && (output & (1L << i)) != 0;
      for (int owner : owners) if (owner == i) held = true;
      float target = held ? 1f : 0f;
      pressed[i] += (target - pressed[i]) * (1f - (float) Math.exp(-elapsedMs / 32f));
      if (Math.abs(pressed[i] - target) > 0.015f) animating = true;
      else pressed[i] = target;
    }
    pad.invalidate();
    // The loop keeps running while a press is animating or the filtered camera is still above the
    // dead zone. Otherwise the timing resets, so the next start is treated as a fresh first frame.
    if (animating || magnitude >= 0.004f) tick();
    else frameClock = lastFrame = 0;
  }

  void pen(int color, float width) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  void fill(int color) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Points are x,y pairs joined as one open polyline, which needs an even count of at least two
   * values.
   */
  void path(Canvas c, float... points) {
    Path p = new Path();
    p.moveTo(points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) p.lineTo(points[i], points[i + 1]);
    c.drawPath(p, paint);
  }

  /**
   * Icons are drawn in a ±15 unit box around the origin, which button() scales by radius / 15. A,
   * B, X and Y skip their icons when letters is on, because button() draws the letter instead.
   */
  void glyph(Canvas c, int id) {
    switch (id) {
      case A:
        if (letters) break;
        path(c, -7, 0, -4, 0, -2, 2, -3, -6, -1, -7, 1, -1, 1, -8, 3, -8, 4, -1, 5, -6, 7, -5, 7, 1, 8, -2, 9, -1, 7, 5, 4, 8, -2, 8, -7, 2, -7, 0);
        break;
      case B:
        if (letters) break;
        path(c, 0, -9, 7, -6, 6, 2, 3, 6, 0, 8, -3, 6, -6, 2, -7, -6, 0, -9);
        path(c, -3, 0, -1, 3, 4, -3);
        break;
      case X:
        if (letters) break;
        path(c, -7, 8, -3, 4);
        path(c, -5, 1, 0, 6);
        path(c, -3, 2, 5, -6, 8, -9, 7, -4, -1, 4);
        break;
      case Y:
        if (letters) break;
        path(c, -9, -4, 5, -4, 8, -6, 9, -5, 8, -1, 1, 0, -1, 6, -5, 8, -6, 6, -3, 0, -8, 0, -9, -4);
        path(c, 1, 0, 2, 3, 4, 2);
        break;
      case EYE: {
        Path e = new Path();
        e.moveTo(-9, 0);
        e.quadTo(0, -11, 9, 0);
        e.quadTo(0, 11, -9, 0);
        c.drawPath(e, paint);
        c.drawCircle(0, 0, 2.5f, paint);
        break;
      }
      case RCLICK:
        c.drawCircle(0, 0, 7, paint);
        c.drawCircle(0, 0, 2.4f, paint);
        break;
      case L:
      case R:
        c.save();
        // Mirrors the left-pointing chevrons horizontally for R.
        if (id == R) c.scale(-1, 1);
        path(c, 3, -6, -4, 0, 3, 6);
        path(c, 7, -4, 2, 0, 7, 4);
        c.restore();
        break;
      case AIM:
        c.drawCircle(0, 0, 5.5f, paint);
        path(c, -9, 0, -4, 0);
        path(c, 4, 0, 9, 0);
        path(c, 0, -9, 0, -4);
        path(c, 0, 4, 0, 9);
        break;
      case RUN:
        c.drawCircle(3, -7, 1.8f, paint);
        path(c, -7, -1, -3, -4, 1, -4, 4, 0, 8, 0);
        path(c, 1, -4, -2, 2, 2, 4, 0, 9);
        path(c, -2, 2, -5, 6, -9, 6);
        break;
      case PAUSE:
        path(c, -3, -6, -3, 6);
        path(c, 3, -6, 3, 6);
        break;
      case LEFT:
      case UP:
      case RIGHT:
      case DOWN:
        c.save();
        // Rotates the upward chevron by (id − UP) × 90: −90° for LEFT, 0 for UP, 90° for RIGHT and
        // 180° for DOWN.
        c.rotate((id - UP) * 90);
        path(c, -5, 2, 0, -4, 5, 2);
        c.restore();
        break;
      case GEAR:
        // The loop's local x and y shadow the position arrays and span the four quadrants at ±4
        // units.
        for (int x = -1; x <= 1; x += 2) {
          for (int y = -1; y <= 1; y += 2) c.drawRoundRect(x * 4 - 2, y * 4 - 2, x * 4 + 2, y * 4 + 2, 1, 1, paint);
        }
        break;
      case SETTINGS:
        c.drawCircle(0, 0, 6.4f, paint);
        c.drawCircle(0, 0, 2.5f, paint);
        for (int i = 0; i < 8; i++) {
          c.save();
          c.rotate(i * 45);
          path(c, 0, -6.4f, 0, -9);
          c.restore();
        }
        break;
      default:
        c.drawCircle(0, 0, 5, paint);
        break;
    }
  }

  void label(Canvas c, String text, float cx, float cy, float sp) {
    fill(Color.WHITE);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(sp);
    // Subtracting half of ascent + descent centres the text vertically on cy instead of placing
    // the baseline there.
    c.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
  }

  void button(Canvas c, int index) {
    float radius = buttonRadius(index), cx = buttonCenterX(index), cy = buttonCenterY(index);
    float opacityValue = opacity[index];
    c.save();
    c.translate(cx, cy);
    // A fully pressed button shrinks by 8%, and its fill and rim alpha rise. Every alpha is scaled
    // by the control's opacity.
    float scale = 1f - pressed[index] * 0.08f;
    c.scale(scale, scale);
    // Translucent drop shadow slightly below the button.
    fill(Color.argb((int) (44 * opacityValue), 0, 0, 0));
    c.drawCircle(0, radius * 0.055f, radius * 1.055f, paint);
    fill(Color.argb((int) ((105 + pressed[index] * 53) * opacityValue), 23, 25, 24));
    c.drawCircle(0, 0, radius, paint);
    pen(Color.argb((int) ((64 + pressed[index] * 28) * opacityValue), 203, 180, 132), pad.dp);
    c.drawCircle(0, 0, radius, paint);
    c.save();
    // Maps the glyph's ±15 unit box onto the button radius.
    float symbolScale = radius / 15f;
    c.scale(symbolScale, symbolScale);
    int symbolColor = Color.argb((int) (223 * opacityValue), 239, 228, 202);
    pen(symbolColor, 1.5f);
    glyph(c, index);
    c.restore();
    if (index <= Y && letters) {
      c.save();
      c.scale(symbolScale, symbolScale);
      paint.setColor(Color.argb((int) (228 * opacityValue), 239, 228, 202));
      paint.setStyle(Paint.Style.FILL);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(15.6f);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // A baseline at half the ascent centres the capital letter, taken from Gamepad.NAMES, on the
      // button.
      c.drawText(Gamepad.NAMES[index], 0, -metrics.ascent / 2f, paint);
      c.restore();
    }
    // The badge sits toward the lower right at about 0.67 and 0.61 radii, with a label 0.4 radii
    // tall.
    if (badges && index <= Y) {
      fill(0xD0141920);
      float badgeX = radius * 0.67f, badgeY = radius * 0.61f;
      c.drawCircle(badgeX, badgeY, radius * 0.32f, paint);
      label(c, Gamepad.NAMES[index], badgeX, badgeY, radius * 0.4f);
    }
    if (editing && selection == index) {
      pen(0xFFECC780, pad.dp * 2f);
      c.drawCircle(0, 0, radius, paint);
    }
    c.restore();
  }

  void zone(Canvas c, int index) {
    float radius = buttonRadius(index), cx = buttonCenterX(index), cy = buttonCenterY(index);
    // MAP is drawn as a circle, while MOVE and LOOK are 1.55-wide ovals, the same shapes hit()
    // tests.
    RectF oval = new RectF(
        cx - radius * (index == MAP ? 1f : 1.55f),
        cy - radius, cx + radius * (index == MAP ? 1f : 1.55f), cy + radius);
    fill(Color.argb((int) (opacity[index] * 38), 135, 190, 210));
    c.drawOval(oval, paint);
    pen(selection == index ? 0xFFECC780 : 0xAAE0E2E8, pad.dp);
    c.drawOval(oval, paint);
    label(c, controlNames()[index], cx, cy, pad.dp * 12f);
  }

  /**
   * Drawing order is the editor dimming and zones, then the buttons, then the live stick, then the
   * editor toolbar, so later layers cover earlier ones.
   */
  void draw(Canvas c) {
    if (hidden && !editing) return;
    if (editing) {
      c.drawColor(0x62000000);
      zone(c, LOOK);
      zone(c, MOVE);
      zone(c, MAP);
    }
    for (int index = 0; index < COUNT; index++) {
      // Skips the three zones and applies the same D-pad visibility rule as target().
      if (index != MAP && index != MOVE && index != LOOK
          && (index < LEFT || index > DOWN || gear || editing)) {
        button(c, index);
      }
    }
    if (left >= 0 && !editing) {
      float movementRadius = visualStickRadius;
      // Dividing by at least 1 keeps the knob inside the ring even when the finger is dragged
      // beyond full deflection.
      float visualMagnitude = Math.max(1f, (float) Math.hypot(sx, sy));
      float trackOpacity = opacity[MOVE];
      fill(Color.argb((int) (96 * trackOpacity), 23, 25, 24));
      c.drawCircle(originX, originY, movementRadius, paint);
      pen(Color.argb((int) (78 * trackOpacity), 203, 180, 132), pad.dp);
      c.drawCircle(originX, originY, movementRadius, paint);
      for (int direction = 0; direction < 4; direction++) {
        c.save();
        c.rotate(direction * 90, originX, originY);
        c.drawLine(originX, originY - movementRadius * 0.910f, originX, originY - movementRadius * 0.800f, paint);
        c.restore();
      }
      if (sprint) {
        pen(0xCCD6B575, pad.dp * 2f);
        // Arc across the top of the stick while sprinting.
        c.drawArc(originX - movementRadius, originY - movementRadius,
            originX + movementRadius, originY + movementRadius,
            225f, 90f, false, paint);
      }
      fill(Color.argb((int) (144 * trackOpacity), 205, 186, 147));
      // The sy term is subtracted because sy is positive upward while screen y grows downward.
      c.drawCircle(
          originX + movementRadius * sx / visualMagnitude,
          originY - movementRadius * sy / visualMagnitude,
          movementRadius * 0.300f, paint);
    }
    if (editing) {
      // Label order matches the tool indices that editorTouch acts on: 0 cancels, 1 opens the
      // selected element's options, and 2 saves.
      String[] labels = {
          pad.tr("Cancel", "Отмена"), controlNames()[selection],
          pad.tr("Save", "Сохранить")
      };
      for (int i = 0; i < 3; i++) {
        RectF r = tool(i);
        fill(0xE81A2026);
        c.drawRoundRect(r, pad.dp * 8f, pad.dp * 8f, paint);
        label(c, labels[i], r.centerX(), r.centerY(), pad.dp * 12f);
      }
    }
  }

  /**
   * Three boxes centred on the safe-area middle, each w wide (16% of the width, capped at 125 dp)
   * and filled to 98% so neighbours are separated by a gap. Each box is 31 dp tall, starting 3 dp
   * below the safe top.
   */
  RectF tool(int index) {
    float w = Math.min(width() * 0.16f, pad.dp * 125f);
    float base = pad.safeL() + width() / 2f + (index - 1) * w;
    return new RectF(base - w * 0.49f, pad.safeT() + pad.dp * 3f,
        base + w * 0.49f, pad.safeT() + pad.dp * 34f);
  }

  void settings() {
    pad.menuSet(true);
    // If the view did not enter menu mode, no dialog is built.
    if (!pad.menuOpen) return;
    LinearLayout content = column();
    ScrollView scroll = new ScrollView(controlsTheme);
    scroll.addView(content);
    addSetting(content,
        pad.tr("Render quality", "Качество графики"),
        pad::chooseRenderQuality);
    addSetting(content,
        pad.tr("Screen format", "Формат экрана"),
        pad::chooseScreenFormat);
    // The last argument selects which field toggle() writes: 0 for auto, 1 for map, 2 for badges,
    // 3 for haptics and 4 for letters.
    toggle(content,
        pad.tr("Auto-sprint forward", "Автоспринт вперёд"),
        auto, 0);
    toggle(content,
        pad.tr("Tap minimap to open map", "Тап по миникарте"),
        map, 1);
    toggle(content,
        pad.tr("Show Switch labels (A/B/X/Y)", "Показывать буквы Switch (A/B/X/Y)"),
        badges, 2);
    toggle(content,
        pad.tr("Haptic feedback", "Тактильный отклик"),
        haptics, 3);
    toggle(content,
        pad.tr("Use A/B/X/Y instead of icons", "Кнопки буквами A/B/X/Y"),
        letters, 4);
    // Ids 0–2 drive gainX, gainY and decay. editOptions uses 3 and 4 for per-control size and
    // opacity.
    slider(content, pad.tr("Camera X", "Камера по X"), gainX, 0.5f, 7f, 0);
    slider(content, pad.tr("Camera Y", "Камера по Y"), gainY, 0.5f, 7f, 1);
    slider(content, pad.tr("Smoothing (ms)", "Сглаживание, мс"), decay, 35f, 50f, 2);
    // The buttons get null listeners here. After show(), the neutral and negative buttons receive
    // their own click listeners, which replace the default dismiss-on-click so they can set the
    // flag first.
    AlertDialog d = new AlertDialog.Builder(pad.getContext(), android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(pad.tr("Black Flag settings", "Настройки Black Flag")).setView(scroll)
        .setPositiveButton(pad.tr("Done", "Готово"), null)
        .setNeutralButton(pad.tr("Layout", "Раскладка"), null)
        .setNegativeButton(pad.tr("Port menu", "Меню порта"), null)
        .create();
    // A one-element array lets the anonymous listeners write the flag. Every dismissal saves, but
    // menu mode is left only for Done or Back, because the editor later calls menuSet(false)
    // itself.
    boolean editTapped[] = {false};
    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        save();
        if (!editTapped[0]) pad.menuSet(false);
      }
    });
    d.show();
    d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
      // The flag is set before dismiss so that onDismiss does not leave menu mode before the
      // editor opens.
      @Override public void onClick(View view) { editTapped[0] = true; d.dismiss(); openEditor(); }
    });
    d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { editTapped[0] = true; d.dismiss(); }
    });
  }

  void addSetting(LinearLayout content, String label, Runnable action) {
    Button button = new Button(controlsTheme);
    button.setText(label);
    button.setAllCaps(false);
    content.addView(button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { action.run(); }
    });
  }

  LinearLayout column() {
    LinearLayout column = new LinearLayout(controlsTheme);
    column.setOrientation(LinearLayout.VERTICAL);
    // 18 dp of side padding, converted to whole pixels.
    int padding = (int) (pad.dp * 18);
    column.setPadding(padding, 0, padding, 0);
    return column;
  }

  void toggle(LinearLayout content, String label, boolean value, int id) {
    Switch item = new Switch(controlsTheme);
    item.setText(label);
    item.setChecked(value);
    content.addView(item);
    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // Each switch writes its field at once; the value is persisted when the settings dialog is
      // dismissed.
      @Override public void onCheckedChanged(CompoundButton button, boolean value) {
        if (id == 0) auto = value; else if (id == 1) map = value; else if (id == 2) badges = value;
        else if (id == 3) haptics = value; else if (id == 4) letters = value;
        pad.invalidate();
      }
    });
  }

  void slider(LinearLayout content, String title, float value, float low, float high, int id) {
    final TextView label = new TextView(controlsTheme);
    content.addView(label);
    SeekBar bar = new SeekBar(controlsTheme);
    bar.setMax(100);
    content.addView(bar);
    label.setText(String.format(Locale.getDefault(), "%s  %.2f", title, value));
    // Maps the value linearly onto 0–100. For example, gainX 4 in 0.5–7 becomes 3.5 × 100 / 6.5 ≈
    // 54, which reads back as 0.5 + 6.5 × 0.54 = 4.01. The progress is set before the listener is
    // attached, so it triggers no write.
    bar.setProgress(Math.round((value - low) * 100f / (high - low)));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStartTrackingTouch(SeekBar bar) {}
      @Override public void onStopTrackingTouch(SeekBar bar) {}
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
        float result = low + (high - low) * progress / 100f;
        if (id == 0) gainX = result;
        else if (id == 1) gainY = result;
        else if (id == 2) decay = result;
        else if (id == 3) size[selection] = result;
        else if (id == 4) opacity[selection] = result;
        label.setText(String.format(Locale.getDefault(), "%s  %.2f", title, result));
        pad.invalidate();
      }
    });
  }

  // Opens the layout editor, keeping a snapshot that cancel restores.
  void openEditor() {
    // Releases every held control before the editor takes over touch input.
    reset();
    try {
      editBackup = snapshot();
    } catch (JSONException error) {
      // The checked exception is rethrown unchecked because there is no layout to edit without a
      // backup.
      throw new IllegalStateException(error);
    }
    editing = true;
    pad.invalidate();
    Toast.makeText(pad.getContext(),
        pad.tr("Drag a button or zone. Tap its name above to adjust it.",
            "Перетащите кнопку или зону. Название сверху открывает её параметры."),
        Toast.LENGTH_LONG).show();
  }

  void closeEditor(boolean commit) {
    // Saving runs only on commit. Cancel always closes and restores the backup, while commit
    // closes only when save() returns true.
    boolean saved = commit && save();
    if (!commit || saved) {
      try {
        if (!commit) apply(editBackup);
      } catch (JSONException error) {
        throw new IllegalStateException(error);
      }
      editing = false;
      editPointer = -1;
      pad.menuSet(false);
      pad.invalidate();
    }
    // A failed save keeps the editor open with its changes intact.
  }

  /**
   * Picking a different element in the spinner dismisses this dialog and rebuilds it, so the
   * sliders are bound to the new selection.
   */
  void editOptions() {
    LinearLayout content = column();
    ScrollView scroll = new ScrollView(controlsTheme);
    scroll.addView(content);
    Spinner chooser = new Spinner(controlsTheme);
    chooser.setAdapter(new ArrayAdapter<>(controlsTheme,
        android.R.layout.simple_spinner_dropdown_item, controlNames()));
    // The index != selection guard below ignores a selection callback for the entry that is
    // already chosen.
    chooser.setSelection(selection);
    content.addView(chooser);
    slider(content, pad.tr("Size", "Размер"), size[selection], 0.55f, 1.65f, 3);
    slider(content, pad.tr("Opacity", "Непрозрачность"), opacity[selection], 0.18f, 1f, 4);
    final AlertDialog d = new AlertDialog.Builder(pad.getContext(), android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(pad.tr("Layout element", "Элемент раскладки")).setView(scroll)
        .setPositiveButton(pad.tr("Done", "Готово"), null)
        .setNeutralButton(pad.tr("Reset to defaults", "Сбросить по умолчанию"),
            new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            // Resets positions, size and opacity of every control but not the options. Nothing is
            // written until the toolbar's Save button is used, and Cancel still restores the
            // backup.
            for (int i = 0; i < COUNT; i++) {
              x[i] = defaults[i][0]; y[i] = defaults[i][1];
              opacity[i] = size[i] = 1f;
            }
            pad.invalidate();
          }
        }).create();
    chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onNothingSelected(AdapterView<?> parent) {}
      @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        if (index != selection) {
          selection = index;
          d.dismiss();
          editOptions();
        }
      }
    });
    d.show();
  }

  /**
   * Only the first finger (ACTION_DOWN) selects and drags. Extra fingers going down are ignored,
   * and only the dragging pointer's release is acted on.
   */
  boolean editorTouch(MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int id = event.getPointerId(index);
    float cursorX = event.getX(index), cursorY = event.getY(index);
    if (action == MotionEvent.ACTION_CANCEL) {
      editPointer = -1;
      toolbar = -1;
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      editPointer = id;
      toolbar = -1;
      for (int i = 0; i < 3; i++) {
        // A press on a toolbar box records only its index; the action waits for release inside the
        // same box.
        if (tool(i).contains(cursorX, cursorY)) { toolbar = i; return true; }
      }
      int hit = target(cursorX, cursorY);
      // Keep the selected zone or map when the touch lies inside it and would
      // otherwise fall to MOVE or LOOK.
      if (selection >= MAP && hit(selection, cursorX, cursorY) && (hit == LOOK || hit == MOVE)) {
        hit = selection;
      }
      selection = hit;
      // The grab offset keeps the control from jumping so that its centre sits under the finger.
      grabX = cursorX - buttonCenterX(selection);
      grabY = cursorY - buttonCenterY(selection);
    } else if (action == MotionEvent.ACTION_MOVE && editPointer >= 0 && toolbar < 0) {
      int movePointer = event.findPointerIndex(editPointer);
      if (movePointer < 0) return true;
      float radius = buttonRadius(selection);
      // Converts the finger position back to normalized coordinates. MAP subtracts mapShift
      // because buttonCenterX adds it, and y is clamped so the circle stays inside the height.
      float cx = event.getX(movePointer) - grabX - pad.safeL();
      cx = clamp(cx, radius, width() - radius);
      x[selection] = clamp((cx - (selection == MAP ? mapShift() : 0f)) / width(), 0f, 1f);
      y[selection] = clamp((event.getY(movePointer) - grabY - pad.safeT()) / height(),
          radius / height(), 1f - radius / height());
    } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
        && id == editPointer) {
      int committed = toolbar;
      toolbar = -1;
      editPointer = -1;
      // Releasing outside the box that was pressed cancels the toolbar action.
      if (committed >= 0 && tool(committed).contains(cursorX, cursorY)) {
        if (committed == 0) closeEditor(false);
        else if (committed == 1) editOptions();
        else closeEditor(true);
      }
    }
    pad.invalidate();
    return true;
  }
  float grabX, grabY;

  /**
   * Runs simulated touches through start, motion, finish and doFrame, then logs pass counts. It
   * leaves the overlay reset, except for the stick that the final legacy-area step places.
   */
  void check() {
    reset();
    float cx = buttonCenterX(MOVE) + buttonRadius(MOVE) * 0.8f;
    float cy = buttonCenterY(MOVE) - buttonRadius(MOVE) * 0.2f;
    float radius = stickRadius();
    int passed = 0;
    start(0, cx, cy, 0);
    // A half push gives 0.55 × (0.5 / 0.55)^1.25 ≈ 0.488, or ly ≈ 15998, under the 18023 bound and
    // without sprinting.
    motion(0, cx, cy - radius * 0.5f);
    publish();
    if (ly > 0 && ly < 18023 && !sprint) passed++;
    // A push of 1.2 starts the sprint, 1.0 keeps it because it is at least 0.95, and 0.9 ends it.
    motion(0, cx, cy - radius * 1.2f);
    motion(0, cx, cy - radius);
    if (sprint) passed++;
    motion(0, cx, cy - radius * 0.9f);
    if (!sprint && ly > 0) passed++;

    // Dragging the Parkour button turns the camera while it stays held.
    start(1, buttonCenterX(RUN), buttonCenterY(RUN), 1);
    motion(1, buttonCenterX(RUN) + pad.dp * 9f, buttonCenterY(RUN));
    motion(1, buttonCenterX(RUN) + pad.dp * 18f, buttonCenterY(RUN));
    // Called directly with lastFrame still 0, so one cadence is assumed. dx of 9 dp gives
    // filteredX ≈ 0.328 × 9 × 4 / 16.67 / 0.75 ≈ 0.94, which yields a positive rx.
    doFrame(System.nanoTime());
    if (camera == 1 && rx > 0 && (output & (1L << RUN)) != 0 && ly > 0) passed++;
    finish(1, lastX[1], lastY[1], 10);
    // After the release the camera axis and the RUN bit clear, while pointer 0 still holds the
    // stick.
    if (ly > 0 && rx == 0 && (output & (1L << RUN)) == 0) passed++;

    reset();
    start(0, buttonCenterX(MAP), buttonCenterY(MAP), 100);
    // The 10 ms press is a tap under the long-press timeout, so MAP's bit should appear through
    // the pulse.
    finish(0, buttonCenterX(MAP), buttonCenterY(MAP), 110);
    if ((output & (1L << MAP)) != 0) passed++;
    reset();
    Gamepad.nativeLog("AC4 touch stage1 self-check " + passed + "/6");

    // With the map tap off, a touch on the radar must not start the stick.
    boolean wasMap = map;
    map = false;
    start(0, radarX(), radarY(), 0);
    // With the map tap off, the radar touch resolves to LOOK, so no stick pointer is set.
    boolean mapOnly = left == -1;
    reset();
    map = wasMap;
    // Places the stick just left of the radar ring and checks that the origin ends up a full
    // clearance away from the radar centre.
    boolean fitted = placeStick(radarX() - radarRadius() - pad.dp, radarY());
    float clearance = visualStickRadius * 1.3f + pad.dp * 2f;
    boolean fullRing = fitted && Math.hypot(originX - radarX(), originY - radarY())
        >= radarRadius() + clearance;
    // A touch that has not moved leaves the stick neutral.
    start(0, cx, cy, 0);
    motion(0, cx, cy);
    boolean neutral = left == 0 && lx == 0 && ly == 0;
    reset();
    // Movement may start in the band just above the radar.
    float corridorX = radarX(), corridorY = radarY() - radarRadius() - stickRadius();
    start(0, corridorX, corridorY, 0);
    motion(0, corridorX, corridorY - stickRadius() * 0.5f);
    boolean corridor = left == 0 && ly > 0 && originY < radarY() - radarRadius();
    reset();
    // Movement may also start in the legacy lower-left area, with its origin left of the radar.
    float legacyX = pad.homeX(), legacyY = pad.homeY();
    start(0, legacyX, legacyY, 0);
    motion(0, legacyX, legacyY - stickRadius() * 0.5f);
    boolean legacy = left == 0 && ly > 0 && originX < radarX() - radarRadius();
    reset();
    Gamepad.nativeLog("AC4 radar movement areas: above=" + corridor + ", legacy=" + legacy);
    Gamepad.nativeLog("AC4 radar clearance self-check: tap off=" + mapOnly
        + ", full ring=" + fullRing + ", neutral=" + neutral);
  }
}
