/*
 * An Android activity that lists the game folders found under the app's files directory. For a
 * chosen game it shows a settings panel whose choices are kept per game in SharedPreferences and
 * written to launcher.txt in the game's folder just before GameActivity starts in its own process.
 * onCreate resolves the folders, puts back a waiting save backup and copies an older single-game
 * save, then draws the list. The fields game, prefs, defaults, settings and chosen hold the open
 * game's state; showSettings rebuilds them before build and fill draw the panel. The app-wide
 * "running" preference, believed only while the game process is alive, decides whether Play
 * starts, resumes or switches games.
 */
package org.daltavik.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONObject;

/**
 * The home screen: the games on this phone, and their settings.
 *
 * Each game opens on its own settings screen; the settings are written to
 * launcher.txt in the game's folder when Play is pressed.
 */
public class Launcher extends Activity {
	/**
	 * Log tag shared by every message this activity writes, so launcher and game lines can be
	 * filtered together.
	 */
	static final String TAG = "DroidPlay";

	/** The colours, on every screen. */
	static final int INK = 0xFF0B0B0C;
	/**
	 * Alpha 0xC7 lets the blurred cover on the settings screen show faintly through the panel.
	 */
	static final int PANEL = 0xC7141416;
	static final int LINE = 0x14FFFFFF;
	static final int CREAM = 0xFFFDF3DC;
	static final int TEXT = 0xFFF4F4F5;
	static final int TEXT2 = 0xFFA1A1AA;
	static final int SEG = 0xFF2A2A2E;
	static final int LIFT = 0xFF1D1D20;
	static final int READY = 0xFF3DDC84;    // a running game
	static final int BUILD = 0xFFF5B82E;    // a warning

	/** Where the running game lives (manifest). */
	static final String GAME_PROCESS = "org.daltavik.android:game";

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// getExternalFilesDir can return null when shared storage is unavailable, so every path
		// below that hangs off ext falls back to internal storage.
		ext = getExternalFilesDir(null);
		if (ext == null) ext = getFilesDir();
		games = new File(ext, "games");
		internal = getFilesDir();
		saves = new LauncherSaves(this);
		remove = new LauncherRemove(this);
		// The sweep runs on its own thread so onCreate does not wait on file work in the games
		// folder before drawing the list.
		new Thread(new Runnable() {
			public void run() { Removal.sweep(games); }
		}, "sweep").start();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dp = getResources().getDisplayMetrics().density;
		// Read once per activity creation, so edits to env.txt only take effect after the activity
		// is created again.
		app = getSharedPreferences("app", MODE_PRIVATE);   // the app's own state (the running game), not one game's settings
		envFile = readKeys(new File(ext, "env.txt"));
		// Restore a waiting backup and move an old save before the list is shown.
		String restored = restore(), migrated = migrate();
		// restore() has already run before migrate(), so migrate's hasFiles check sees any
		// restored saves and does not copy the old save over them.
		if (restored != null) toast(restored);
		if (migrated != null) toast(migrated);
		showGames();
		// Handles the launching intent the same way onNewIntent handles later ones, so a "game"
		// extra works on both a cold and a warm start.
		opened(getIntent());
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// setIntent makes getIntent return this newer intent rather than the one the activity was
		// created with.
		setIntent(i);
		opened(i);
		// Lets the save screens act on anything that arrived with the new intent.
		saves.incoming();
	}

	/** Opens the game named in the intent's "game" extra; with "play" set, starts it too. */
	void opened(Intent i) {
		String id = i != null ? i.getStringExtra("game") : null;
		if (id == null) return;
		// Unhosted games are skipped on purpose: a match without libdmhost_<id>.so falls through
		// to the toast instead of opening settings that could not be played.
		for (Game g : scan()) if (g.id.equalsIgnoreCase(id) && g.hosted) {
			showSettings(g);
			// play(true) skips the first-start dialog and shows a toast instead, since the caller
			// already asked to play.
			if (i.getBooleanExtra("play", false)) play(true);
			return;
		}
		toast("The game " + id + " is not on this phone, or this app has no host for it");
	}

	@Override
	protected void onResume() {
		super.onResume();
		saves.incoming();
	}

	@Override
	public void onBackPressed() {
		// From the settings screen, go back to the game list.
		if (game != null) showGames();
		else super.onBackPressed();
	}

	/** Results the save screens asked for go to them first. */
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		// saves.result returns true when it consumed the request code; only unclaimed results go
		// to the Activity default.
		if (!saves.result(req, res, data)) super.onActivityResult(req, res, data);
	}

	/**
	 * A snapshot of one game folder taken by scan(); it is rebuilt on every scan and never updated
	 * in place.
	 */
	static final class Game {
		String id, name, version;
		File dir;
		byte[] nacp;       // control.nacp, or null
		long bytes;
		boolean hosted;    // the app carries libdmhost_<id>.so
	}

	/** The game folders under games/ that carry code/main.fixups.tsv, sorted by name. */
	List<Game> scan() {
		// A folder counts only when its name is exactly 16 hex digits and it has
		// code/main.fixups.tsv. The id is upper-cased, so "0100abcd00000000" and
		// "0100ABCD00000000" give the same id.
		List<Game> out = new ArrayList<Game>();
		String libs = getApplicationInfo().nativeLibraryDir;
		File[] kids = games.listFiles();
		if (kids == null) return out;
		// Arrays.sort orders Files by path, which keeps tile order stable across scans.
		Arrays.sort(kids);
		for (File d : kids) {
			if (!d.isDirectory() || !d.getName().matches("[0-9A-Fa-f]{16}")) continue;
			if (!new File(d, "code/main.fixups.tsv").exists()) continue;
			Game g = new Game();
			g.id = d.getName().toUpperCase(Locale.ROOT);
			g.dir = d;
			g.nacp = readAll(new File(d, "control.nacp"));
			g.name = title(g.nacp, g.id);
			g.version = displayVersion(g.nacp);
			g.hosted = new File(libs, "libdmhost_" + g.id + ".so").exists();
			File rfs = new File(d, "RomFS.img");
			// The size shown under the tile comes from RomFS.img when present, else from
			// romfs_bytes in game.json, else 0.
			g.bytes = rfs.exists() ? rfs.length() : romfsBytes(d);
			out.add(g);
		}
		return out;
	}

	// --------------------------------------------------------------- home

	void showGames() {
		// Clearing game marks the home screen as showing, which onBackPressed uses to decide
		// between returning here and leaving the app.
		game = null;
		// Screen height in dp; for example 1200 px at density 3.0 gives 400.
		int avail = (int) (getResources().getDisplayMetrics().heightPixels / dp);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(INK);
		root.setPadding(px(40), px(24), px(40), px(24));

		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.addView(new Mark(this), new LinearLayout.LayoutParams(px(26), px(26)));
		TextView brand = text("DroidPlay", 18, TEXT, 700);
		brand.setLetterSpacing(-0.02f);
		brand.setPadding(px(12), 0, 0, 0);
		head.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		// Asks the system each time the list is drawn, so the Resume pill disappears once the game
		// process has died even if the "running" preference is stale.
		String running = runningGame();
		if (running != null) {
			TextView back = pill("Resume " + nameOf(running), LIFT, TEXT);
			back.setCompoundDrawablesRelative(dot(READY), null, null, null);
			back.setCompoundDrawablePadding(px(8));
			back.setPadding(px(12), 0, px(16), 0);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { resume(); }
			});
			head.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, px(36)));
		}
		// A background of 0 makes pill() leave the background unset, so this one shows as plain
		// text.
		TextView backup = pill("Back up saves", 0, TEXT2);
		backup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String where = backup();
				toast(where != null ? "Saves backed up to " + where : "Nothing to back up");
			}
		});
		head.addView(backup, new LinearLayout.LayoutParams(WRAP_CONTENT, px(36)));
		root.addView(head);

		List<Game> list = scan();
		if (list.isEmpty()) {
			// No games: say so, with the one thing to do.
			LinearLayout none = new LinearLayout(this);
			none.setOrientation(LinearLayout.VERTICAL);
			none.setGravity(Gravity.CENTER_VERTICAL);
			TextView h = text("No games on this phone yet", 22, TEXT, 700);
			h.setLetterSpacing(-0.02f);
			none.addView(h);
			TextView sub = text("Pack one on your computer with DroidPlay: it copies the game here and updates this app.",
					14, TEXT2, 400);
			sub.setPadding(0, px(8), 0, px(20));
			sub.setLineSpacing(0, 1.3f);
			sub.setMaxWidth(px(440));
			none.addView(sub);
			TextView test = pill("Run the self test", LIFT, TEXT);
			test.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selftest(); }
			});
			none.addView(test, new LinearLayout.LayoutParams(WRAP_CONTENT, px(44)));
			root.addView(none, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		} else {
			TextView cap = caps("On this phone \u00b7 " + list.size() + (list.size() == 1 ? " game" : " games"));
			cap.setPadding(0, px(22), 0, px(22));
			root.addView(cap);
			avail -= 214;   // the height left for a cover below the header and the caption
			// Clamps the square cover to 120–220 dp. A 400 dp screen leaves 186 and gets 186; 300
			// dp leaves 86 and gets 120; 480 dp leaves 266 and gets 220.
			int cover = Math.max(120, Math.min(220, avail));
			final HorizontalScrollView strip = new HorizontalScrollView(this);
			strip.setHorizontalScrollBarEnabled(false);
			strip.setClipToPadding(false);
			final LinearLayout row = new LinearLayout(this);
			for (int i = 0; i < list.size(); i++) {
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(px(cover), WRAP_CONTENT);
				if (i > 0) l.leftMargin = px(24);
				row.addView(tile(list.get(i), cover), l);
			}
			strip.addView(row);
			root.addView(strip, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		}
		setContentView(root);
	}

	View tile(final Game g, int w) {
		LinearLayout c = new LinearLayout(this);
		c.setOrientation(LinearLayout.VERTICAL);
		c.addView(art(g, 22), new LinearLayout.LayoutParams(px(w), px(w)));
		// Child 0 is always the cover or name panel from art(), added just above.
		if (!g.hosted) c.getChildAt(0).setAlpha(0.45f);   // readable, with a reason below

		TextView n = text(g.name, 15, g.hosted ? TEXT : TEXT2, 500);
		n.setMaxLines(2);
		n.setEllipsize(TextUtils.TruncateAt.END);
		n.setPadding(0, px(12), 0, px(3));
		c.addView(n);
		// 1073741824 is 2^30, so 3,500,000,000 bytes shows as "3.3 GB". Unhosted games show the
		// update hint in the warning colour instead.
		TextView meta = text(
				g.hosted ? (g.version != null ? g.version + " \u00b7 " : "")
						+ String.format(Locale.ROOT, "%.1f GB", g.bytes / 1073741824.0)
					: "Update the app from your computer",
				12, g.hosted ? TEXT2 : BUILD, 400);
		meta.setFontFeatureSettings("tnum");
		c.addView(meta);

		press(c);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An unhosted game never reaches showSettings from a tile; the dialog offers only
				// to dismiss or to hand the game to the remover.
				if (!g.hosted) {
					new AlertDialog.Builder(Launcher.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
						.setTitle(g.name)
						.setMessage("This app has no host for it yet (libdmhost_" + g.id
							+ ".so): update the app from your computer to play it, or remove the game from this phone.")
						.setPositiveButton("OK", null)
						.setNeutralButton("Remove\u2026", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w2) { remove.ask(g); }
						})
						.show();
					return;
				}
				showSettings(g);
			}
		});
		return c;
	}

	/**
	 * Rescans the disk on each call and falls back to the raw id when no folder matches, for
	 * example when the running game was removed.
	 */
	String nameOf(String id) {
		for (Game g : scan()) if (g.id.equalsIgnoreCase(id)) return g.name;
		return id;
	}

	// ----------------------------------------------------------- settings

	static final class Setting {
		/**
		 * kind is "choice", "range" or "toggle"; row() treats any kind other than the first and
		 * third as a range.
		 */
		final String key, kind, section, label, note;
		String def;
		String[] values, labels;   // choice
		float lo, hi, step;        // range
		String on = "1";           // toggle: the value written when it is on

		Setting(String key, String kind, String section, String label, String note) {
			this.key = key;
			this.kind = kind;
			this.section = section;
			this.label = label;
			this.note = note;
		}
	}

	/**
	 * Index i of this table pairs with bit i of the 32-bit language mask that define() reads from
	 * control.nacp.
	 */
	static final String[][] LANGUAGES = {   // code and label, in the order of the control.nacp language bits
		{"en-US", "American English"}, {"en-GB", "British English"}, {"ja", "Japanese"},
		{"fr", "French"}, {"de", "German"}, {"es-419", "Latin American Spanish"},
		{"es", "Spanish"}, {"it", "Italian"}, {"nl", "Dutch"}, {"fr-CA", "Canadian French"},
		{"pt", "Portuguese"}, {"ru", "Russian"}, {"ko", "Korean"},
		{"zh-Hant", "Traditional Chinese"}, {"zh-Hans", "Simplified Chinese"},
		{"pt-BR", "Brazilian Portuguese"},
	};

	File ext;                       // the external files folder, or the internal one where there is none
	File games;                     // one folder per game, named by its id
	File internal;                  // the app's internal files: saves and caches
	/** KEY=value lines from the game's defaults.txt. */
	Map<String, String> defaults;

	/**
	 * Rebuilt by define() each time a game is opened; its order sets the order and sectioning of
	 * the rows that fill() draws.
	 */
	final List<Setting> settings = new ArrayList<Setting>();
	/**
	 * Holds every key of settings after showSettings. Values are strings as written to
	 * launcher.txt, for example "1", "0.75" or "en-US".
	 */
	final Map<String, String> chosen = new HashMap<String, String>();   // key -> value as chosen here
	Map<String, String> envFile;    // keys set in env.txt (they win, and here they are fixed)
	SharedPreferences prefs, app;   // prefs: the open game's settings; app: the app's own
	LinearLayout list;
	float dp;
	Game game;                      // open on the settings screen, else null
	LauncherSaves saves;
	LauncherRemove remove;
	final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * game must be assigned before define(), because define reads game.dir for the fixups file.
	 * prefs and defaults are also read while the defaults and stored values are worked out.
	 */
	void showSettings(final Game g) {
		game = g;
		prefs = getSharedPreferences("launcher_" + g.id, MODE_PRIVATE);
		defaults = readKeys(new File(g.dir, "defaults.txt"));
		settings.clear();
		chosen.clear();
		define(g.nacp);
		// A value stored in prefs wins over the default; a key never stored yet takes s.def after
		// defaults.txt has applied.
		for (Setting s : settings) chosen.put(s.key, prefs.getString(s.key, s.def));
		// build() creates a new list view and fill() draws into it, so the field list always
		// points at the panel currently shown.
		setContentView(build(g));
	}

	/** What this one game offers; some options only appear where the game or the phone has them. */
	void define(byte[] nacp) {
		// Each Setting is added in display order; rows with the same section must stay next to
		// each other, or fill() prints that section header again.
		Setting m = new Setting("DM_OPMODE", "choice", "Game", "Console mode",
			"Docked renders at the TV resolution: sharper, slower on a phone.");
		m.values = new String[] {"0", "1"};
		m.labels = new String[] {"Handheld", "Docked"};
		m.def = "0";
		settings.add(m);

		int langs = 0;
		// Reads a little-endian 32-bit mask from four bytes of the raw control.nacp; a missing or
		// too-short file leaves the mask 0, so no language option is offered.
		if (nacp != null && nacp.length >= 12336)
			langs = (nacp[12332] & 0xff) | (nacp[12333] & 0xff) << 8
				| (nacp[12334] & 0xff) << 16 | (nacp[12335] & 0xff) << 24;
		List<String[]> have = new ArrayList<String[]>();
		// Bit i set means LANGUAGES[i] is available; for example a mask of 0b101 gives American
		// English and Japanese.
		for (int i = 0; i < LANGUAGES.length; i++)
			if ((langs >> i & 1) != 0) have.add(LANGUAGES[i]);
		// With one language or none there is nothing to choose, so the option is left out
		// entirely.
		if (have.size() > 1) {
			Setting l = new Setting("DM_LANG", "choice", "Game", "Game language", null);
			l.values = new String[have.size()];
			l.labels = new String[have.size()];
			for (int i = 0; i < have.size(); i++) {
				l.values[i] = have.get(i)[0];
				l.labels[i] = have.get(i)[1];
			}
			// Default order: defaults.txt, then American English when bit 0 is set, else the first
			// language the game has. The loop at the end of define applies defaults.txt to every
			// setting again.
			l.def = defaults.containsKey("DM_LANG") ? defaults.get("DM_LANG")
				: (langs & 1) != 0 ? "en-US" : l.values[0];
			settings.add(l);
		}

		// Offered only where the game's fixups mark it.
		byte[] tsv = readAll(new File(game.dir, "code/main.fixups.tsv"));
		// A plain substring test on the whole fixups file as UTF-8; a missing file leaves tsv null
		// and the option out.
		if (tsv != null && new String(tsv, StandardCharsets.UTF_8).contains("# RENDER_SCALE\t1")) {
			Setting r = new Setting("DM_RENDER_SCALE", "range", "Game", "Render scale",
				"Lower draws the 3D scene at fewer pixels: faster, softer picture.");
			r.lo = 0.5f;
			r.hi = 1f;
			r.step = 0.05f;
			r.def = "1.0";
			settings.add(r);
		}

		Setting a = new Setting("DM_AUDIO_PACE", "choice", "Game", "Game timing",
			"Game time keeps levels timed to the music in step with the picture when the phone runs the game below its frame rate; the music can stutter.");
		a.values = new String[] {"real", "game"};
		a.labels = new String[] {"Real time", "Game time"};
		a.def = "real";
		settings.add(a);

		Setting fps = new Setting("DM_SHOW_FPS", "toggle", "Game", "Frame-rate counter", null);
		fps.def = "0";
		settings.add(fps);

		// Offered only where the game's defaults.txt names it.
		if (defaults.containsKey("DM_VK_MESH_LEAVE_OUT")) {
			// Offered only when defaults.txt names the key, which also supplies its default
			// through the loop at the end of define.
			Setting lo = new Setting("DM_VK_MESH_LEAVE_OUT", "toggle", "Game",
					"Fewer plants (faster)",
					"Leaves out the ferns, flowers and the trees' canopies: about 3 ms "
					+ "of GPU time a frame (a OnePlus Pad 3 went from 29.1 to 30.0 fps "
					+ "in Kokiri Forest). The trees stand bare.");
			lo.def = "0";
			settings.add(lo);
		}

		// Only on phones with a KGSL (Adreno) GPU device.
		if (kgsl()) {
			// on is "100" here, so turning the toggle on writes DM_VK_GPU_FLOOR=100 rather than 1.
			Setting fl = new Setting("DM_VK_GPU_FLOOR", "toggle", "Game",
					"Keep the GPU clock up",
					"Holds the GPU at its highest clock: faster in some games on some "
					+ "phones, no faster on others, and slower on a warm phone, which then "
					+ "limits its GPU harder. The phone runs warmer and uses more battery.");
			fl.on = "100";
			fl.def = "0";
			settings.add(fl);
		}

		Setting pab = new Setting("DM_PAD_ABXY", "choice", "Controls", "Controller face buttons",
			"By label for a controller that already gives its buttons Nintendo's letters (a Retroid in its Retro layout); by position for an Xbox-style controller.");
		pab.values = new String[] {"position", "label"};
		pab.labels = new String[] {"By position", "By label"};
		pab.def = "position";
		settings.add(pab);

		Setting rum = new Setting("DM_RUMBLE", "toggle", "Controls", "Game rumble", null);
		rum.def = "1";
		settings.add(rum);
		Setting rg = new Setting("DM_RUMBLE_GAIN", "range", "Controls", "Rumble strength", null);
		rg.lo = 0f;
		rg.hi = 3f;
		rg.step = 0.1f;
		rg.def = "1.0";
		settings.add(rg);
		Setting pad = new Setting("DM_PAD_SCALE", "range", "Controls", "Touch control size",
			"Stops growing where the controls would meet.");
		pad.lo = 0.6f;
		pad.hi = 1.4f;
		pad.step = 0.05f;
		pad.def = "1.0";
		settings.add(pad);
		Setting inset = new Setting("DM_PAD_INSET", "range", "Controls",
				"Touch control inset",
				"Moves the stick, the D-pad and the buttons in from the sides. "
				+ "0% is the standard layout, 100% brings them together in the middle.");
		inset.lo = 0f;
		inset.hi = 1f;
		inset.step = 0.05f;
		inset.def = "0";
		settings.add(inset);
		Setting raise = new Setting("DM_PAD_RAISE", "range", "Controls",
				"Touch control height",
				"Moves the stick, the D-pad and the buttons up from the bottom. "
				+ "0% is the standard layout; 100% stops just below the shoulder "
				+ "buttons.");
		raise.lo = 0f;
		raise.hi = 1f;
		raise.step = 0.05f;
		raise.def = "0";
		settings.add(raise);

		// The game's defaults.txt overrides each option's default.
		for (Setting s : settings)
			if (defaults.containsKey(s.key)) s.def = defaults.get(s.key);
	}

	/** True unless /dev/kgsl-3d0 is known not to exist. */
	static boolean kgsl() {
		// Os.stat throws rather than returning null when the node is missing, so the catch decides
		// most outcomes.
		try {
			return android.system.Os.stat("/dev/kgsl-3d0") != null;
		} catch (android.system.ErrnoException e) {
			// Only ENOENT counts as absent; any other error, such as a permission refusal, still
			// reports the device as present.
			return e.errno != android.system.OsConstants.ENOENT;
		}
	}

	View build(final Game g) {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(INK);

		// The cover, blurred, as the background.
		Bitmap cover = BitmapFactory.decodeFile(new File(g.dir, "icon.jpg").getPath());
		// A cover that is missing or cannot be decoded leaves a plain INK background with no
		// scrim.
		if (cover != null) {
			ImageView bg = new ImageView(this);
			// A 12x12 copy, stretched and filtered, blurs it.
			BitmapDrawable bgd = new BitmapDrawable(getResources(),
					Bitmap.createScaledBitmap(cover, 12, 12, true));
			bgd.setFilterBitmap(true);
			// Filtering the 12x12 bitmap while FIT_XY stretches it to the full screen smears the
			// pixels, so only broad colours remain.
			bg.setImageDrawable(bgd);
			bg.setScaleType(ImageView.ScaleType.FIT_XY);
			bg.setAlpha(0.32f);
			root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			// A scrim that darkens the cover towards the right.
			View scrim = new View(this);
			// The gradient runs from transparent on the left, through about 70% opacity, to solid
			// INK on the right behind the settings panel.
			scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] {0x000B0B0C, 0xB30B0B0C, INK}));
			root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		}

		LinearLayout body = new LinearLayout(this);
		// The right padding is smaller than the left because the settings panel already has its
		// own inner padding.
		body.setPadding(px(40), px(24), px(28), px(24));

		// Left: the game and the one verb.
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setGravity(Gravity.CENTER_VERTICAL);
		col.addView(art(g, 20), new LinearLayout.LayoutParams(px(112), px(112)));
		TextView title = text(g.name, 26, TEXT, 700);
		title.setLetterSpacing(-0.02f);
		title.setLineSpacing(0, 1.05f);
		title.setPadding(0, px(16), 0, px(6));
		col.addView(title);
		TextView meta = text((g.version != null ? g.version + " \u00b7 " : "")
				+ String.format(Locale.ROOT, "%.1f GB", g.bytes / 1073741824.0), 12, TEXT2, 400);
		meta.setFontFeatureSettings("tnum");
		col.addView(meta);

		TextView play = pill("Play", CREAM, INK);
		play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		play.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		// Points are in a 16x16 frame; this closed triangle is filled as the play mark.
		play.setCompoundDrawablesRelative(glyph(new float[] {4.5f,2.5f, 13,8, 4.5f,13.5f},
				INK, true), null, null, null);
		play.setCompoundDrawablePadding(px(10));
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { play(); }
		});
		press(play);
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, px(52));
		pl.topMargin = px(16);
		col.addView(play, pl);

		TextView back = text("All games", 13, TEXT2, 500);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setCompoundDrawablesRelative(glyph(new float[] {10,3, 5,8, 10,13},
				TEXT2, false), null, null, null);
		back.setCompoundDrawablePadding(px(6));
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showGames(); }
		});
		LinearLayout.LayoutParams bk = new LinearLayout.LayoutParams(WRAP_CONTENT, px(44));
		bk.topMargin = px(4);
		col.addView(back, bk);
		body.addView(col, new LinearLayout.LayoutParams(px(240), MATCH_PARENT));

		// Right: the settings on a tinted panel.
		ScrollView scroll = new ScrollView(this);
		// Rounded corners on the panel come from the background; setClipToOutline makes the
		// scrolled rows clip to that same shape.
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setBackground(round(PANEL, 22, LINE));
		scroll.setClipToOutline(true);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(px(24), px(14), px(24), px(18));
		scroll.addView(list);
		// fill() needs list to exist already, so it runs only after list is created and put in the
		// scroll view.
		fill();
		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
		wrap.leftMargin = px(32);
		body.addView(scroll, wrap);

		root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		return root;
	}

	/** The settings, sectioned, then the reset, the saves and the removal rows. */
	void fill() {
		// Redraws the whole panel from settings and chosen; choice rows call it after each pick so
		// the highlighted segment or picker label follows the new value.
		list.removeAllViews();
		String last = null;
		for (Setting s : settings) {
			if (!s.section.equals(last)) {
				last = s.section;
				TextView h = caps(last);
				// The first header gets less top padding than later ones, since it sits right
				// under the panel's own padding.
				h.setPadding(0, px(list.getChildCount() == 0 ? 4 : 18), 0, px(6));
				list.addView(h);
			}
			list.addView(row(s));
		}

		// Undo this panel: back to each setting's default.
		TextView reset = text("Reset to tested defaults", 13, TEXT2, 500);
		reset.setGravity(Gravity.CENTER_VERTICAL);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing prefs removes every stored key for this game, so showSettings would
				// pick up defaults even if the activity were recreated before Play.
				prefs.edit().clear().apply();
				for (Setting s : settings) chosen.put(s.key, s.def);
				fill();
			}
		});
		LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(WRAP_CONTENT, px(44));
		rl.topMargin = px(12);
		list.addView(reset, rl);
		// saves and remove each append their own rows for the open game below the reset line.
		list.addView(saves.rows(game));
		list.addView(remove.rows(game));
	}

	/** One setting: the readable thing (label, what is set), then the control.  env.txt wins, and here its value is fixed. */
	View row(final Setting s) {
		// env.txt keys are fixed: their value comes from env.txt, the control is disabled, and
		// play() leaves them out of launcher.txt.
		final boolean fixed = envFile.containsKey(s.key);
		final String value = fixed ? envFile.get(s.key) : chosen.get(s.key);
		LinearLayout r = new LinearLayout(this);
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.setMinimumHeight(px(48));
		r.setPadding(0, px(6), 0, px(6));

		LinearLayout info = new LinearLayout(this);
		info.setOrientation(LinearLayout.VERTICAL);
		TextView name = text(s.label, 14, TEXT, 400);
		info.addView(name);
		String note = fixed ? "Set in env.txt: " + s.key + "=" + value : s.note;
		if (note != null) {
			TextView sub = text(note, 11, TEXT2, 400);
			sub.setPadding(0, px(2), px(12), 0);
			sub.setLineSpacing(0, 1.2f);
			info.addView(sub);
		}
		r.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

		final View control;
		// Up to three choices show as an inline segmented control; longer lists, such as many
		// languages, use a picker dialog.
		if (s.kind.equals("choice") && s.values.length <= 3) {
			LinearLayout seg = new LinearLayout(this);
			control = seg;
			seg.setPadding(px(3), px(3), px(3), px(3));
			seg.setBackground(round(INK, 18, 0x0FFFFFFF));
			// A value not among s.values gives index -1, which is shown as the first option;
			// chosen itself is not changed until the user picks.
			int sel = Math.max(indexOf(s.values, value), 0);
			for (int i = 0; i < s.values.length; i++) {
				TextView opt = text(s.labels[i], 12, i == sel ? TEXT : TEXT2, 500);
				opt.setGravity(Gravity.CENTER);
				opt.setPadding(px(14), 0, px(14), 0);
				if (i == sel) opt.setBackground(round(SEG, 15, 0));
				final int fi = i;
				opt.setOnClickListener(new View.OnClickListener() {
					// set() stores the value first, so fill() redraws from the updated chosen map.
					public void onClick(View v) {
						set(s, s.values[fi]);
						fill();
					}
				});
				seg.addView(opt, new LinearLayout.LayoutParams(WRAP_CONTENT, px(30)));
			}
		} else if (s.kind.equals("choice")) {
			// The label shown is the current choice; the dialog below reads chosen again when
			// opened, so it reflects any change made since the row was drawn.
			int sel = Math.max(indexOf(s.values, value), 0);
			TextView picker = text(s.labels[sel], 13, TEXT2, 500);
			picker.setGravity(Gravity.CENTER_VERTICAL);
			picker.setPadding(px(12), 0, 0, 0);
			picker.setCompoundDrawablesRelative(null, null, glyph(
					new float[] {6,3, 11,8, 6,13}, TEXT2, false), null);
			picker.setCompoundDrawablePadding(px(4));
			picker.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(Launcher.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
						.setTitle(s.label)
						.setSingleChoiceItems(s.labels,
							Math.max(indexOf(s.values, chosen.get(s.key)), 0),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int i) {
									set(s, s.values[i]);
									d.dismiss();
									fill();
								}
							})
						.show();
				}
			});
			picker.setMinHeight(px(44));
			control = picker;
		} else if (s.kind.equals("toggle")) {
			final Switch sw = new Switch(this);
			control = sw;
			// Any value other than "0" shows as on, which covers toggles whose on value is "100".
			sw.setChecked(!"0".equals(value));
			int[][] st = {{android.R.attr.state_checked}, {}};
			sw.setThumbTintList(new ColorStateList(st, new int[] {INK, TEXT2}));
			sw.setTrackTintList(new ColorStateList(st, new int[] {CREAM, SEG}));
			// SRC tint mode makes the track colour exact rather than blended with the default
			// track drawable.
			sw.setTrackTintMode(PorterDuff.Mode.SRC);
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean on) {
					set(s, on ? s.on : "0");
				}
			});
		} else {
			LinearLayout slider = new LinearLayout(this);
			slider.setGravity(Gravity.CENTER_VERTICAL);
			control = slider;
			final TextView pctView = text("", 13, TEXT2, 400);
			pctView.setMinWidth(px(44));
			pctView.setGravity(Gravity.END);
			pctView.setFontFeatureSettings("tnum");
			SeekBar bar = new SeekBar(this);
			// The bar counts steps, not values: render scale 0.5–1.0 in 0.05 steps gives a max of
			// round(0.5/0.05) = 10.
			bar.setMax(Math.round((s.hi - s.lo) / s.step));
			bar.setProgressTintList(ColorStateList.valueOf(CREAM));
			bar.setThumbTintList(ColorStateList.valueOf(CREAM));
			bar.setProgressBackgroundTintList(ColorStateList.valueOf(SEG));
			bar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
			// parse falls back to the default when the value is null or not a number, so a bad
			// env.txt or stored value cannot crash the panel.
			float cur = parse(value, Float.parseFloat(s.def));
			// Progress is set before the listener is attached, so drawing the row writes nothing
			// to prefs; a stored 0.75 on the render scale bar gives progress 5.
			bar.setProgress(Math.round((cur - s.lo) / s.step));
			pctView.setText(pct(cur));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar b, int p, boolean user) {
					// A value rebuilt from the step, for example progress 5 gives 0.5 + 5 * 0.05 =
					// 0.75. Only user drags are stored, written with two decimals as "0.75".
					float v = s.lo + p * s.step;
					pctView.setText(pct(v));
					if (user) set(s, String.format(Locale.ROOT, "%.2f", v));
				}

				public void onStartTrackingTouch(SeekBar b) {
				}

				public void onStopTrackingTouch(SeekBar b) {
				}
			});
			slider.addView(bar, new LinearLayout.LayoutParams(px(160), WRAP_CONTENT));
			slider.addView(pctView);
		}
		// The control is disabled, but a LinearLayout does not pass setEnabled on to its children,
		// so the loop below disables each segment or the bar as well.
		control.setEnabled(!fixed);
		if (fixed) {
			control.setAlpha(0.45f);   // readable, with the note that says why
			if (control instanceof LinearLayout)
				for (int i = 0; i < ((LinearLayout) control).getChildCount(); i++) {
					((LinearLayout) control).getChildAt(i).setEnabled(false);
					((LinearLayout) control).getChildAt(i).setClickable(false);
				}
			control.setClickable(false);
		}
		r.addView(control);
		return r;
	}

	/**
	 * Writes to both the in-memory map used for drawing and launcher.txt, and the per-game prefs
	 * read by the next showSettings.
	 */
	void set(Setting s, String v) {
		chosen.put(s.key, v);
		prefs.edit().putString(s.key, v).apply();
	}

	void play() { play(false); }

	/** Write the settings, then start the game (fresh) or show it again (already running). */
	void play(boolean confirmed) {
		// The open game is captured now because the Runnable below may run after a dialog, when
		// game may have changed.
		final Game g = game;
		// Starting while the save screen is still copying is refused outright, and launcher.txt is
		// not written in that case.
		if (saves.busy) {
			toast("Wait for the save to finish copying, then press Play");
			return;
		}
		// Written on every Play press; each line is KEY=value, and keys fixed by env.txt are left
		// out.
		StringBuilder sb = new StringBuilder(
				"# written by the settings screen (Launcher.java); env.txt wins over these\n");
		for (Setting s : settings) if (!envFile.containsKey(s.key))
			sb.append(s.key).append('=').append(chosen.get(s.key)).append('\n');
		// A failed write is only logged; the game still starts, reading whatever launcher.txt held
		// before.
		try (FileOutputStream os = new FileOutputStream(new File(g.dir, "launcher.txt"))) {
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "launcher.txt: " + e);
		}
		final String running = runningGame();
		// Pressing Play on the game already running only brings it to the front; the process is
		// not restarted.
		if (running != null && running.equals(g.id)) { resume(); return; }
		// A game that is already running is never ended without the dialog; confirming ends it and
		// starts this one after the delay in later().
		final Runnable go = new Runnable() {
			public void run() {
				if (running == null) start(g.id, false);
				else
					new AlertDialog.Builder(Launcher.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
							.setTitle("Switch games?")
							.setMessage("Another game is running. Starting " + g.name
								+ " closes it: progress it has not saved is lost.")
							.setPositiveButton("Close it and start", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int w) {
									endGame();
									later(g.id, false);
								}
							})
							.setNegativeButton("Cancel", null)
							.show();
			}
		};
		// Without a pipeline cache the first start prepares its shaders: warn before it.
		if (!firstStart(g.id)) { go.run(); return; }
		// The first-start check decides whether the shader warning appears; a game that has a
		// non-empty cache goes straight to go.run().
		Log.i(TAG, "launcher: first start of " + g.id + " (no pipeline cache)");
		// confirmed comes from an intent that asked to play, so a toast replaces the dialog the
		// user could not have expected.
		if (confirmed) {
			toast(g.name + " prepares its shaders for its first start: it stays on the loading screen for a minute or two");
			go.run();
			return;
		}
		new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle("The first start takes a minute or two")
			.setMessage(g.name + " prepares its shaders first, and stays on the loading screen meanwhile. "
				+ "The phone may get warm. Later starts take a few seconds.")
			.setPositiveButton("Start", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) { go.run(); }
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/** True when the game's cache folder holds no non-empty pipeline cache yet. */
	boolean firstStart(String id) {
		// Looks under internal/cache/<ID>; a missing folder makes listFiles return null, which
		// counts as a first start.
		File dir = new File(internal, "cache/" + id.toUpperCase(Locale.ROOT));
		File[] kids = dir.listFiles();
		if (kids != null) for (File f : kids) {
			String n = f.getName();
			// Any non-empty file whose name begins with pipeline.cache counts, except files with
			// ".keys" in the name.
			if (n.startsWith("pipeline.cache") && !n.contains(".keys") && f.length() > 0)
				return false;
		}
		return true;
	}

	/** Starts the first game host the app carries in self-test mode, ending a running game first. */
	void selftest() {
		// The first host in directory listing order is used; the list comes from library file
		// names, not from game folders.
		List<String> ids = hosts(this);
		if (ids.isEmpty()) { toast("This app carries no game host"); return; }
		// An already running game is ended first; later() then waits so the old process has time
		// to exit.
		if (runningGame() != null) endGame();
		later(ids.get(0), true);
	}

	/** Start a game 600 ms later, after an ended game has gone. */
	void later(final String id, final boolean selftest) {
		// Posted to the main looper, so start() runs on the UI thread 600 ms after the caller
		// returns.
		ui.postDelayed(new Runnable() {
			public void run() { start(id, selftest); }
		}, 600);
	}

	/** Remember the game as running and start GameActivity for it. */
	void start(String id, boolean selftest) {
		// Recorded before the activity starts; runningGame() only trusts this while the game
		// process exists.
		app.edit().putString("running", id).apply();
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("game", id);
		i.putExtra("selftest", selftest);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	/** Bring the running game back to the front, so nothing restarts. */
	void resume() {
		Intent i = new Intent(this, GameActivity.class);
		// Reorders the existing GameActivity instead of creating a new one; no "game" extra is
		// passed, so nothing is started fresh.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	/** The game process, if alive, else null. */
	ActivityManager.RunningAppProcessInfo gameProcess() {
		// The game runs in its own process, so its state is found by process name rather than by
		// any activity reference.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return null;
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null) return null;
		for (ActivityManager.RunningAppProcessInfo pi : procs)
			if (GAME_PROCESS.equals(pi.processName)) return pi;
		return null;
	}

	/** The running game's id, or null. */
	String runningGame() {
		// A stale "running" id left by a crashed or killed game is ignored once the process is
		// gone.
		return gameProcess() != null ? app.getString("running", null) : null;
	}

	/** Finish the game's task and kill its process. */
	void endGame() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Finishes every task whose base is GameActivity, so no stale game screen remains in
		// recents before the process is killed.
		if (am != null) for (ActivityManager.AppTask t : am.getAppTasks()) {
			android.content.ComponentName base = t.getTaskInfo().baseActivity;
			if (base != null && GameActivity.class.getName().equals(base.getClassName()))
				t.finishAndRemoveTask();
		}
		ActivityManager.RunningAppProcessInfo p = gameProcess();
		// killProcess works here because the game process belongs to this same app.
		if (p != null) android.os.Process.killProcess(p.pid);
	}

	/** Game ids this APK carries native hosts for (from the library names). */
	static List<String> hosts(Context c) {
		// A missing or unreadable library folder gives an empty list, which selftest reports to
		// the user.
		List<String> ids = new ArrayList<String>();
		File[] kids = new File(c.getApplicationInfo().nativeLibraryDir).listFiles();
		if (kids == null) return ids;
		for (File f : kids) {
			String n = f.getName();
			// "libdmhost_" is 10 characters, so libdmhost_0100ABCD00000000.so yields
			// 0100ABCD00000000.
			if (n.startsWith("libdmhost_") && n.endsWith(".so"))
				ids.add(n.substring(10, n.length() - 3));
		}
		return ids;
	}

	// ------------------------------------------------------------ backups

	/**
	 * Copy the internal folders whose names start with "save" to
	 * ext/backups/<stamp>, with their xattrs in xattrs.tsv.  Returns the
	 * backup's path, or null when there is nothing to back up or the copy failed.
	 */
	String backup() {
		// Only top-level entries of internal storage whose names start with "save" are copied, for
		// example save, save_device and saves.
		File[] kids = internal.listFiles();
		if (kids == null) return null;
		List<File> roots = new ArrayList<File>();
		for (File k : kids) if (k.getName().startsWith("save")) roots.add(k);
		if (roots.isEmpty()) return null;

		// The folder name is the local time to the second, for example backups/20240101-120000.
		File out = new File(ext, "backups/" + new java.text.SimpleDateFormat(
				"yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
		StringBuilder xa = new StringBuilder();
		try {
			// Each root is copied under its own name, and its xattr paths start with that name,
			// such as saves/<id>/file; restore matches on these prefixes.
			for (File root : roots) copyTree(root, new File(out, root.getName()), xa, root.getName());
			writeText(new File(out, "xattrs.tsv"), xa.toString());
			writeText(new File(out, "README.txt"),
					"DroidPlay save backup: the app's internal save folders as they were. "
					+ "Copy this folder to backups/restore/ on the phone to put them back.\n");
		} catch (IOException e) {
			Log.w(TAG, "backup: " + e);
			toast("Backup failed: " + e.getMessage());
			return null;
		}
		Log.i(TAG, "saves backed up to " + out);
		return out.getPath();
	}

	/**
	 * Put back the backup in ext/backups/restore, whole folders only, after
	 * backing up the current saves.  Returns a message for the user, or null.
	 */
	String restore() {
		// The user drops a backup here to have it applied at the next onCreate.
		File dir = new File(ext, "backups/restore");
		if (!dir.isDirectory()) return null;
		// Saves are left alone while the game process could still be writing them; the folder
		// stays and is retried at the next start.
		if (gameProcess() != null)
			return "A game is running: the backup in backups/restore is restored at the next start";
		// The current saves are backed up first; a null result only drops the "ones before" note
		// from the message.
		String before = backup();
		// A missing xattrs.tsv gives an empty map, so the trees are restored without attributes.
		Map<String, String[]> xa = readXattrs(new File(dir, "xattrs.tsv"));
		File[] kids = dir.listFiles();
		if (kids == null) return null;
		try {
			for (File root : kids) {
				if (!root.isDirectory() || !root.getName().startsWith("save")) continue;
				// Any other root name starting with "save" is restored whole under its own name;
				// only saves/ is split by title.
				if (!root.getName().equals("saves")) {
					// Old-layout roots (save, save_device) keep their name as the xattr prefix.
					restoreTree(root, new File(internal, root.getName()), root.getName(), xa);
				} else {
					// saves/ is restored one title folder at a time.
					File[] ids = root.listFiles();
					if (ids != null) for (File t : ids) {
						// Folders under saves/ that do not match Saves.TITLE are skipped, so stray
						// files in the backup are not restored.
						if (!t.isDirectory() || !Saves.TITLE.matcher(t.getName()).matches()) continue;
						restoreTree(t, new File(internal, "saves/" + t.getName()),
								"saves/" + t.getName(), xa);
					}
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "restore: " + e);
			return "Restore failed: " + e.getMessage();
		}
		// Renaming the folder keeps it from being applied again at the next start; after a failure
		// it stays under restore/ and is tried again.
		dir.renameTo(new File(ext, "backups/restored-" + new java.text.SimpleDateFormat(
				"yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())));
		return "Saves restored" + (before != null
				? " (the ones before are in " + before + ")" : "");
	}

	/** Copy fully, then replace in one step: old data survives until the new copy is whole. */
	static void restoreTree(File src, File dst, String prefix, Map<String,String[]> xa) throws IOException {
		// The temporary tree sits next to dst, on the same file system, so the final rename does
		// not copy data.
		File tmp = new File(dst.getPath() + ".restoring");
		// Removes what an interrupted earlier restore may have left.
		deleteTree(tmp);
		dst.getParentFile().mkdirs();
		copyTree(src, tmp, null, null);
		// Only entries recorded under this prefix are applied, with paths made relative to tmp.
		applyXattrs(tmp, prefix, xa);
		// dst is deleted only once the new copy and its attributes are complete.
		deleteTree(dst);
		// If the rename fails, dst is already gone and the copy stays in the .restoring folder;
		// the IOException ends the whole restore.
		if (!tmp.renameTo(dst)) throw new IOException("rename " + tmp + " failed");
	}

	/**
	 * Copy the save of a one-game install (files/save, files/save_device) into
	 * saves/<id> for the game folder marked with legacy_save, after a backup.
	 * The old folders are left as they were.  Returns a message for the user, or null.
	 */
	String migrate() {
		// Returns after the first folder it copies into; any other marked folders are handled on
		// later starts.
		File[] kids = games.listFiles();
		if (kids == null) return null;
		for (File g : kids) {
			File legacy = new File(g, "legacy_save");
			// Both the legacy_save marker and a valid id name are needed; other folders are passed
			// over.
			if (!legacy.exists() || !Removal.ID.matcher(g.getName()).matches()) continue;
			String id = g.getName().toUpperCase(Locale.ROOT);
			File oldSave = new File(internal, "save");
			File dst = new File(internal, "saves/" + id);
			File dstDevice = new File(dst.getPath() + "_device");
			// No old save, or a new save already present, means nothing is copied; the marker is
			// still renamed so this check is not repeated.
			if (!oldSave.isDirectory() || hasFiles(dst) || hasFiles(dstDevice)) {
				// Nothing to copy, or the new folders already hold a save: only mark it done.
				legacy.renameTo(new File(g, "legacy_save.done"));
				continue;
			}
			// dst and dstDevice hold no files here, so deleting them only clears empty folders
			// left behind.
			deleteTree(dst);
			deleteTree(dstDevice);
			// Nothing is copied unless a fresh backup of every save root succeeded first.
			String bak = backup();
			if (bak == null) return "The save could not be backed up, so it was not moved yet: "
					+ "free some space and open the app again";
			try {
				// Write a sibling .copying, then one rename per tree.
				for (String name : new String[] {"save", "save_device"}) {
					File src = new File(internal, name);
					if (!src.isDirectory()) continue;
					// save goes to saves/<id>, and save_device goes to saves/<id>_device.
					File d = new File(internal, "saves/" + id + (name.equals("save") ? "" : "_device"));
					File t = new File(d.getPath() + ".copying");
					deleteTree(t);   // leftover of an interrupted attempt
					copyTree(src, t, null, null);
					copyXattrsTree(src, t);
					if (!t.renameTo(d)) throw new IOException("rename " + t + " failed");
				}
				// The pipeline cache moves into the game's own cache folder.
				File oldCache = new File(internal, "pipeline.cache");
				File newCache = new File(internal, "cache/" + id + "/pipeline.cache");
				// The old cache is copied, not moved, and an existing per-game cache is never
				// overwritten.
				if (oldCache.isFile() && !newCache.exists()) {
					newCache.getParentFile().mkdirs();
					copyFile(oldCache, newCache);
				}
				// Settings move too, once: only when the per-game set is still empty.
				SharedPreferences global = getSharedPreferences("launcher", MODE_PRIVATE);
				SharedPreferences mine = getSharedPreferences("launcher_" + id, MODE_PRIVATE);
				// Values are stored as strings because showSettings reads them back with
				// getString; a boolean true becomes "true".
				if (mine.getAll().isEmpty() && !global.getAll().isEmpty()) {
					SharedPreferences.Editor ed = mine.edit();
					for (Map.Entry<String, ?> e : global.getAll().entrySet())
						ed.putString(e.getKey(), String.valueOf(e.getValue()));
					ed.apply();
				}
			} catch (IOException e) {
				Log.w(TAG, "migrate: " + e);
				return "The save could not be copied (" + e.getMessage()
						+ "): it is untouched in the old folder and in " + bak;
			}
			// Mark the game's folder done, without deleting anything.
			legacy.renameTo(new File(g, "legacy_save.done"));
			Log.i(TAG, "save of the one-game install copied to saves/" + id
					+ " (backup in " + bak + "; files/save left as it was)");
			// The game's title from control.nacp names it in the message, or the id when there is
			// no title.
			return "Your save was copied for " + title(readAll(new File(g, "control.nacp")), id)
					+ " (a backup is in " + bak + ")";
		}
		return null;
	}

	/** Copy one tree; with xa, record its xattrs below a relative path. */
	static void copyTree(File src, File dst, StringBuilder xa, String rel) throws IOException {
		// Directories are created before their children, and their xattrs are recorded before the
		// children's, so parent lines come first in the tsv.
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("mkdir " + dst);
			// rel grows one path segment per level; for example save/a/b for file b in folder a of
			// save.
			if (xa != null) xattrsOf(src, rel, xa);
			String[] kids = src.list();
			if (kids == null) throw new IOException("list " + src);
			for (String k : kids) copyTree(new File(src, k), new File(dst, k), xa, rel + "/" + k);
			return;
		}
		copyFile(src, dst);
		// A file's xattrs are recorded only after its copy succeeded.
		if (xa != null) xattrsOf(src, rel, xa);
	}

	/** Copy one file and fsync it before the caller publishes it. */
	static void copyFile(File src, File dst) throws IOException {
		// Both streams are closed by try-with-resources, even when the copy throws.
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			// The sync makes the bytes durable before the caller renames the tree into place.
			out.getFD().sync();
		}
		// The source's modification time is kept, so copied saves show their original dates.
		dst.setLastModified(src.lastModified());
	}

	/**
	 * True only when a regular file exists somewhere below; a tree of empty folders counts as
	 * empty.
	 */
	static boolean hasFiles(File f) {
		if (f.isFile()) return true;
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) if (hasFiles(k)) return true;
		return false;
	}

	/**
	 * Deletes children before their parent, since File.delete only removes empty directories; a
	 * missing path does nothing.
	 */
	static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteTree(k);
		f.delete();
	}

	/** Record one node's xattrs as tsv lines (hex values keep the tsv intact). */
	static void xattrsOf(File f, String rel, StringBuilder xa) {
		// Any failure while listing or reading leaves the node's lines partly or wholly out,
		// without stopping the backup.
		try {
			for (String name : android.system.Os.listxattr(f.getPath())) {
				byte[] v = android.system.Os.getxattr(f.getPath(), name);
				xa.append(rel).append('\t').append(name).append('\t').append(hex(v)).append('\n');
			}
		} catch (Exception ignored) {
			// No xattrs, or none readable: the tree is still worth copying.
		}
	}

	/**
	 * Copies every attribute of each node, not only user ones, and logs failures per node without
	 * stopping.
	 */
	static void copyXattrsTree(File src, File dst) {
		try {
			for (String name : android.system.Os.listxattr(src.getPath()))
				android.system.Os.setxattr(dst.getPath(), name, android.system.Os.getxattr(src.getPath(), name), 0);
		} catch (Exception e) {
			Log.w(TAG, "xattr " + src + ": " + e);
		}
		String[] kids = src.isDirectory() ? src.list() : null;
		if (kids != null) for (String k : kids) copyXattrsTree(new File(src, k), new File(dst, k));
	}

	/** key = "<rel>\0<line number>", value = [rel, name, hex]. */
	static Map<String, String[]> readXattrs(File tsv) {
		// LinkedHashMap keeps file order, so attributes are applied in the order they were
		// recorded.
		Map<String, String[]> out = new LinkedHashMap<String, String[]>();
		byte[] b = readAll(tsv);
		if (b == null) return out;
		int n = 0;
		for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
			String[] p = line.split("\t");
			// Lines without exactly three tab-separated fields are skipped; only kept lines
			// advance n.
			if (p.length == 3) out.put(p[0] + "\0" + (n++), p);   // a position is unique; a name is not
		}
		return out;
	}

	static void applyXattrs(File root, String prefix, Map<String, String[]> xa) {
		for (String[] x : xa.values()) {
			// Only user.* attributes are applied. The prefix test accepts the prefix itself or a
			// path below it, so prefix "save" does not match "save_device/x".
			if (!x[1].startsWith("user.")
					|| !(x[0].equals(prefix) || x[0].startsWith(prefix + "/"))) continue;
			// Cutting the prefix leaves "" for the root itself or "/a/b" below it, and both
			// resolve inside root.
			File f = new File(root, x[0].substring(prefix.length()));
			try {
				android.system.Os.setxattr(f.getPath(), x[1], unhex(x[2]), 0);
			} catch (Exception e) {
				Log.w(TAG, "xattr " + f + ": " + e);
			}
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Masking with 0xff prints each byte as two lowercase digits, for example byte -1 as "ff".
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	static byte[] unhex(String s) {
		// Reads two hex digits per byte; an odd trailing digit is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	static void writeText(File f, String s) throws IOException {
		// Parent folders are created first, so a fresh backup folder needs no separate mkdirs.
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	// ----------------------------------------------------------- widgets

	void toast(String s) {
		// Every toast is logged as well, so messages shown to the user also appear in logcat.
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		Log.i(TAG, "launcher: " + s);
	}

	/**
	 * Converts dp to whole pixels at the screen density; at density 2.75, px(16) is 44.
	 */
	int px(float dips) { return Math.round(dips * dp); }

	/** A text in sans-serif: bold from weight 700, medium from 500, else regular. */
	TextView text(String s, float sp, int color, int weight) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setTextColor(color);
		t.setIncludeFontPadding(false);
		// Weights below 500 use the regular face, 500 to 699 the medium family, and 700 or more
		// bold.
		t.setTypeface(weight >= 700 ? Typeface.create("sans-serif", Typeface.BOLD)
				: weight >= 500 ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
				: Typeface.create("sans-serif", Typeface.NORMAL));
		return t;
	}

	/** The section/caption texture: small, upper case, tracked, neutral. */
	TextView caps(String s) {
		TextView t = text(s.toUpperCase(Locale.ROOT), 11, TEXT2, 500);
		t.setLetterSpacing(0.12f);
		return t;
	}

	TextView pill(String s, int bg, int fg) {
		TextView b = text(s, 13, fg, 500);
		b.setGravity(Gravity.CENTER);
		b.setPadding(px(16), 0, px(16), 0);
		b.setMinHeight(px(36));
		// A radius of 999 dp is larger than any pill's height, which makes the ends fully round.
		if (bg != 0) b.setBackground(round(bg, 999, 0));
		press(b);
		return b;
	}

	/**
	 * The radius is in dp; a stroke of 0 means no edge, and the edge is at least 1 px on
	 * low-density screens.
	 */
	GradientDrawable round(int bg, float radius, int stroke) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(bg);
		d.setCornerRadius(px(radius));
		if (stroke != 0) d.setStroke(Math.max(1, px(1)), stroke);
		return d;
	}

	GradientDrawable dot(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		// Bounds are set here because compound drawables are drawn at the bounds they already
		// carry.
		d.setBounds(0, 0, px(8), px(8));
		return d;
	}

	/** A polyline on a 16x16 frame: filled when closed, else stroked with round ends. */
	Drawable glyph(float[] pts, int color, boolean fill) {
		// Points are x,y pairs; the path starts at the first and draws a line to each later one.
		android.graphics.Path p = new android.graphics.Path();
		p.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
		if (fill) p.close();
		// PathShape scales the 16x16 frame to the drawable's bounds, set below to 16 dp.
		ShapeDrawable d = new ShapeDrawable(new android.graphics.drawable.shapes.PathShape(p, 16, 16));
		d.getPaint().setColor(color);
		d.getPaint().setAntiAlias(true);
		if (!fill) {
			d.getPaint().setStyle(Paint.Style.STROKE);
			d.getPaint().setStrokeWidth(1.6f);
			d.getPaint().setStrokeCap(Paint.Cap.ROUND);
			d.getPaint().setStrokeJoin(Paint.Join.ROUND);
		}
		// Compound drawables need bounds before they are placed beside text.
		d.setBounds(0, 0, px(16), px(16));
		return d;
	}

	/** The cover, rounded and edged; the game's name on a panel where there is none. */
	View art(Game g, float radius) {
		// Decoded again on each call with no cache; a missing icon.jpg gives null and the name
		// panel.
		Bitmap cover = BitmapFactory.decodeFile(new File(g.dir, "icon.jpg").getPath());
		if (cover == null) {
			TextView none = text(g.name, 13, TEXT2, 500);
			none.setGravity(Gravity.BOTTOM);
			none.setPadding(px(14), px(14), px(14), px(14));
			none.setBackground(round(LIFT, radius, LINE));
			return none;
		}
		ImageView img = new ImageView(this);
		img.setImageBitmap(cover);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setBackground(round(LIFT, radius, 0));
		img.setClipToOutline(true);
		// The edge hairline, drawn over the image.
		img.setForeground(round(0, radius, LINE));
		return img;
	}

	/** Press feedback: scale only; colour is left to the drawables. */
	void press(final View v) {
		// Returning false leaves the event to the view's own click handling, so the scale effect
		// does not take clicks away.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(110).start();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Shows a fraction as a whole percentage: 0.75 gives "75%", and a rumble gain of 3.0 gives
	 * "300%".
	 */
	static String pct(float v) { return Math.round(v * 100) + "%"; }

	/** env.txt and a stale pref must never crash the menu. */
	static float parse(String s, float def) {
		// Float.parseFloat throws on null as well as on bad text, and both fall back to def.
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Exact, case-sensitive match; -1 when absent, which callers clamp to 0.
	 */
	static int indexOf(String[] xs, String v) {
		for (int i = 0; i < xs.length; i++) if (xs[i].equals(v)) return i;
		return -1;
	}

	/** The app's mark, drawn in code: a gradient square with a console and a play glyph. */
	static final class Mark extends View {
		/**
		 * One Paint is reused for every shape, so each step sets its colour, style or shader
		 * before drawing.
		 */
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		final android.graphics.Path joyL = new android.graphics.Path();
		final android.graphics.Path joyR = new android.graphics.Path();
		final android.graphics.Path play = new android.graphics.Path();
		/**
		 * The paths are built once in a 1024-unit frame; onDraw scales that frame to the view.
		 */
		Mark(Context c) {
			super(c);
			joyL.addRoundRect(new android.graphics.RectF(255,322,415,702),
					new float[] {80,80, 0,0, 0,0, 80,80}, android.graphics.Path.Direction.CW);
			joyR.addRoundRect(new android.graphics.RectF(609,322,769,702),
					new float[] {0,0, 80,80, 80,80, 0,0}, android.graphics.Path.Direction.CW);
			play.moveTo(490,476); play.lineTo(490,548); play.lineTo(550,512); play.close();
		}
		/**
		 * Each triple is x, y and radius in the 1024-unit frame.
		 */
		void dots(Canvas c, int color, float[] t) {   // x,y,r triples
			p.setColor(color);
			for (int i = 0; i < t.length; i += 3) c.drawCircle(t[i], t[i+1], t[i+2], p);
		}
		@Override protected void onDraw(Canvas c) {
			// Scales the 1024-unit drawing to the smaller side, so a 26 dp view keeps the mark
			// square.
			float s = Math.min(getWidth(), getHeight()) / 1024f;
			c.save();
			c.scale(s, s);
			p.setStyle(Paint.Style.FILL);
			p.setShader(new android.graphics.LinearGradient(0, 0, 0, 1024,
					0xFF9EE8AD, 0xFF47BA75, android.graphics.Shader.TileMode.CLAMP));
			c.drawRoundRect(0, 0, 1024, 1024, 228, 228, p);
			p.setShader(null);
			// The console, scaled up about the centre.
			c.translate(512, 512);
			// Scaling about the centre, between the two translates, enlarges the console while
			// keeping it centred.
			c.scale(1.5161f, 1.5161f);
			c.translate(-512, -512);
			p.setColor(0xFF3A3F4B);
			c.drawRoundRect(413, 334, 611, 690, 26, 26, p);
			p.setColor(0xFF00B8D9);
			c.drawPath(joyL, p);   // left grip, cyan
			dots(c, 0xFF0A5F70, new float[] {335,432,36, 335,556,15, 335,624,15, 301,590,15, 369,590,15});
			p.setColor(0xFFFF4F5E);
			c.drawPath(joyR, p);   // right grip, red
			dots(c, 0xFF8A1D27, new float[] {689,398,15, 689,466,15, 655,432,15, 723,432,15, 689,590,36});
			// The play glyph, filled and stroked with round joins.
			p.setColor(0xFFFFFFFF);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setStrokeWidth(26);
			p.setStrokeJoin(Paint.Join.ROUND);
			c.drawPath(play, p);
			c.restore();
		}
	}

	/** The title block of a compressed control.nacp (a 2-byte length, then raw deflate), or the bytes as they are. */
	static byte[] titles(byte[] nacp) {
		// The first two bytes give the compressed length, little-endian, capped at the bytes that
		// follow.
		if (nacp != null && nacp.length > 2) {
			// true selects raw deflate, with no zlib header or checksum.
			Inflater inf = new Inflater(true);
			try {
				inf.setInput(nacp, 2, Math.min((nacp[1] & 0xff) << 8 | (nacp[0] & 0xff), nacp.length - 2));
				byte[] out = new byte[24576];
				int got = 0;
				// Inflates until the 24576-byte buffer is full or the stream ends, stopping if
				// more input or a dictionary is needed.
				while (got < 24576 && !inf.finished()) {
					int n = inf.inflate(out, got, 24576 - got);
					if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
					got += n;
				}
				// Only a complete 24576-byte result is returned; anything shorter falls back to
				// the bytes as given.
				if (got == 24576) return out;
			} catch (DataFormatException e) {
				// Not compressed: the bytes as they are.
			} finally {
				inf.end();
			}
		}
		return nacp;
	}

	/** The first non-empty of the 16 titles (768 bytes each, the name in the first 512), or the fallback. */
	static String title(byte[] nacp, String fallback) {
		// Each entry is tried in order, so the first language with a name wins.
		byte[] t = titles(nacp);
		if (t != null) for (int i = 0; i < 16; i++) {
			// A block too short for entry i returns the fallback instead of reading past its end.
			if ((i + 1) * 768 > t.length) return fallback;
			// The name ends at the first zero byte or after 512 bytes, whichever comes first.
			int from = i * 768, end = from;
			while (end < from + 512 && t[end] != 0) end++;
			if (end > from) return new String(t, from, end - from, StandardCharsets.UTF_8);
		}
		return fallback;
	}

	/** The display version at 0x3060 of control.nacp, or null. */
	static String displayVersion(byte[] nacp) {
		// Reads the raw bytes directly and needs at least 12400 of them; a shorter or null array
		// gives null.
		if (nacp == null || nacp.length < 12400) return null;
		// At most 16 bytes, ending at the first zero; an empty field gives null, so no version
		// prefix is shown.
		int end = 12384;
		while (end < 12400 && nacp[end] != 0) end++;
		return end > 12384 ? new String(nacp, 12384, end - 12384, StandardCharsets.UTF_8) : null;
	}

	/** romfs_bytes from the game's game.json, or 0. */
	static long romfsBytes(File dir) {
		// A missing game.json makes readAll return null and the String constructor throw; that,
		// like bad JSON, is caught and gives 0.
		try {
			return new JSONObject(new String(readAll(new File(dir, "game.json")), StandardCharsets.UTF_8))
					.optLong("romfs_bytes", 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A missing or unreadable file returns null; callers treat null as absent.
	 */
	static byte[] readAll(File f) {
		try (FileInputStream in = new FileInputStream(f)) {
			// The buffer size comes from File.length when the file is opened, and a file larger
			// than 2 GB would overflow the int cast.
			int n = (int) f.length();
			byte[] b = new byte[n];
			for (int got = 0; got < n; ) {
				int r = in.read(b, got, n - got);
				// If the file shrank while being read, the rest of the buffer stays zero-filled.
				if (r < 0) return b;   // short read: return the buffer as it is
				got += r;
			}
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	/** KEY=value lines; # comments allowed. */
	static Map<String, String> readKeys(File f) {
		// Insertion order is kept; a key that appears twice keeps the later value.
		Map<String, String> out = new LinkedHashMap<String, String>();
		byte[] b = readAll(f);
		if (b == null) return out;
		// Splitting on an optional \r before \n handles files saved with Windows line endings.
		for (String line : new String(b, StandardCharsets.UTF_8).split("\r?\n")) {
			// Only the first '=' splits, so values may contain '='; a line starting with '=' has
			// eq 0 and is skipped.
			int eq = line.indexOf('=');
			// Keys and values are not trimmed, so "KEY = 1" stores the key "KEY " with a trailing
			// space.
			if (!line.startsWith("#") && eq > 0) out.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return out;
	}
}
