package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import io.avm.r7.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The launch screen of a game app: shows the game's name and cover, unpacks the game's files
 * out of assets/game, finds its game data and hands both to {@link GameActivity}.
 * assets/game/game.json holds the game's identity: its name, its title id and the size of
 * its game data.
 */
public class GameStart extends Activity {

    static final String ROMFS = "RomFS.img";
    static final String PREF_URI = "romfs_uri";
    static final String PREF_CACHE = "cache_uri";
    static final String PREF_DRIVER = "vulkan_driver";
    static final String SPV_ZIP = "spv.zip";
    static final int PICK = 1;
    static final int PICK_CACHE = 2;
    static final String PORT_BY = "\u041f\u043e\u0440\u0442 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b examplemaker \u00b7 Ported by examplemaker";
    static final String PORT_TG = "t.me/examplemaker";

    /** The Vulkan driver the engine runs on: "system", "turnip" (the user's own .so) or
        "auto". */
    static String driverMode(Context context) {
        String mode = context.getSharedPreferences("game", Context.MODE_PRIVATE).getString(PREF_DRIVER, "auto");
        // Any other stored value reads as "auto".
        return "system".equals(mode) || "turnip".equals(mode) ? mode : "auto";
    }

    static String driverLabel(String mode) {
        // Any mode other than "auto" or "system" gets the Turnip label.
        return "auto".equals(mode)
            ? "\u0410\u0432\u0442\u043e"
            : "system".equals(mode)
                ? "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 (Stock)"
                : "Turnip (Adreno)";
    }

    static boolean hasBlackFlagTextLanguage(Context context) {
        // The text language and display settings apply only to this one package.
        return BLACK_FLAG_PACKAGE.equals(context.getPackageName());
    }

    /** A text language: the game's own code, the label shown, and the system locale handed
        to the engine. */
    static final class Language {
        final String code;
        final String label;
        final String system;
        Language(String code, String label, String system) {
            this.code = code;
            this.label = label;
            this.system = system;
        }
    }

    /**
     * Order matters: a spinner position and blackFlagLanguageIndex are both indexes into this
     * array. The codes are the game's own, e.g. "sp" for Spanish, not locale codes.
     */
    static final Language[] TEXT_LANGUAGES = new Language[] {
            new Language("en", "English", "en-US"),
            new Language("fr", "Français", "fr"),
            new Language("sp", "Español", "es"),
            new Language("pl", "Polski", "en-US"),
            new Language("de", "Deutsch", "de"),
            new Language("hu", "Magyar", "en-US"),
            new Language("it", "Italiano", "it"),
            new Language("ja", "日本語", "ja"),
            new Language("cz", "Čeština", "en-US"),
            new Language("ko", "한국어", "ko"),
            new Language("ru", "Русский", "ru"),
            new Language("du", "Nederlands", "nl"),
            new Language("da", "Dansk", "en-US"),
            new Language("no", "Norsk", "en-US"),
            new Language("sv", "Svenska", "en-US"),
            new Language("pt", "Português", "pt"),
            new Language("br", "Português (Brasil)", "pt-BR"),
            new Language("fi", "Suomi", "en-US"),
            new Language("ar", "العربية", "en-US"),
            new Language("ch", "简体中文", "zh-CN"),
            new Language("tw", "繁體中文", "zh-TW"),
    };

    private static final String BLACK_FLAG_PACKAGE = "org.daltavik.game.t010044700deb0000";
    private static final String PREF_BLACK_FLAG_TEXT_LANGUAGE = "black_flag_text_language";
    /** The key the screen aspect is saved under in the "daltavik" preferences. */
    static final String BLACK_FLAG_ASPECT_PREF = "screen_aspect.010044700DEB0000";
    /** The aspect mode the engine was launched in. */
    static boolean blackFlagFullscreenAtLaunch = true;
    /** The render quality: "720", "900" or "1080". */
    private static final String PREF_RENDER_QUALITY = "render_quality";
    private static final String PREF_WIDE_SCREEN = "wide_screen";

    static String renderQuality(Context context) {
        String quality = context.getSharedPreferences("game", Context.MODE_PRIVATE)
                .getString(PREF_RENDER_QUALITY, "720");
        // Unknown stored values read as "720".
        return "900".equals(quality) || "1080".equals(quality) ? quality : "720";
    }

    static void setRenderQuality(Context context, String quality) {
        // Stores whatever it is given; renderQuality reads unknown values back as "720".
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit()
                .putString(PREF_RENDER_QUALITY, quality).apply();
    }

    static boolean blackFlagFullscreen(SharedPreferences preferences) {
        // Anything but an explicit 16:9 counts as fullscreen.
        return !"16:9".equals(preferences.getString(BLACK_FLAG_ASPECT_PREF, "fullscreen"));
    }

    /** Hands the engine the display settings for the chosen render quality and aspect. */
    private void applyBlackFlagDisplay() throws Exception {
        String quality = renderQuality(this);
        // The retired wide-screen key is dropped.
        if (prefs().getBoolean(PREF_WIDE_SCREEN, false)) {
            prefs().edit().remove(PREF_WIDE_SCREEN).apply();
        }
        // Quality 720 runs mode 0; 900 and 1080 run mode 1.
        Os.setenv("DM_OPMODE", "720".equals(quality) ? "0" : "1", true);
        // 900 renders at 1080 × 0.8333333 ≈ 900; the others use full scale.
        Os.setenv("DM_RENDER_SCALE", "900".equals(quality) ? "0.8333333" : "1.0", true);
        // Kept in a static, so the value outlives this activity, which finishes as soon as the
        // game starts.
        blackFlagFullscreenAtLaunch = blackFlagFullscreen(
                getSharedPreferences("daltavik", Context.MODE_PRIVATE));
        Os.setenv("DM_SCREEN_ASPECT", blackFlagFullscreenAtLaunch ? "auto" : "0", true);
        Diag.log(this, "[Display] quality=" + quality + "p aspect="
                + (blackFlagFullscreenAtLaunch ? "fullscreen" : "16:9") + "\n");
    }

    /** Writes the game's launch parameters for the chosen text language, with English
        voices, and hands them and the system language to the engine. */
    private void applyBlackFlagLanguages() throws Exception {
        String text = blackFlagTextLanguage(this);
        Language language = TEXT_LANGUAGES[blackFlagLanguageIndex(this)];
        // One file per text language, e.g. "black-flag-launch-ru-en.bin". It is rewritten on every
        // start.
        File params = new File(getFilesDir(), "black-flag-launch-" + text + "-en.bin");
        String contents = "/launcher:off /gamesoundlanguage:en /gamemenulanguage:" + text
                + " /gamerewardsPurchased:0";
        try (FileOutputStream out = new FileOutputStream(params)) {
            out.write(contents.getBytes(StandardCharsets.US_ASCII));
            // The parameters end with a NUL byte.
            out.write(0);
        }
        // Languages without their own locale pass "en-US" here. Polish is one.
        Os.setenv("DM_LANG", language.system, true);
        Os.setenv("DM_LAUNCH_PARAM", params.getAbsolutePath(), true);
        Diag.log(this, "[Language] text=" + text + " voice=en LanguageCode=" + language.system + "\n");
    }

    /** Whether the welcome card has been confirmed once. */
    private static final String PREF_WELCOME_DONE = "welcome_done";

    /** Size of the RomFS the engine mounts, from game.json; -1 when unknown. */
    long romfsBytes;

    /** Offset of the DLC table in the game data; zero when the game carries no DLC. */
    long dlcAt;

    /** Size of the whole game data file, from game.json. */
    long dataBytes;

    /** This game's title id and name. */
    String id, name;

    /** Where the game's files are unpacked, one folder per game. */
    File dir;

    TextView status, choose;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        s.g(this);
        Diag.install(this);

        JSONObject game;
        try {
            game = new JSONObject(new String(readAsset("game/game.json"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            layout();
            fail("This app holds no game (assets/game/game.json): " + e);
            return;
        }
        // Upper-cased under the root locale, so the folder name doesn't depend on the device's
        // language.
        id = game.optString("title_id").toUpperCase(java.util.Locale.ROOT);
        name = game.optString("name", id);
        // -1 means unknown.
        romfsBytes = game.optLong("romfs_bytes", -1);
        // the full game data file, DLC included
        dataBytes = game.optLong("data_bytes", romfsBytes);
        // Zero means no DLC; open then starts the engine without copying any out.
        dlcAt = game.optLong("dlc_at", 0);

        // Returns null when shared storage isn't available.
        File parent = getExternalFilesDir(null);
        if (parent == null) {
            parent = getFilesDir(); // no external storage: use the internal one
        }
        dir = new File(parent, "games/" + id);

        // The layout must exist before begin, since prepare reports progress through status.
        layout();
        welcome();
    }

    /** The first-launch card: the game's name, the credit, the text language, the driver
        choice and a way to share the log. Shown until "Play" has been pressed once. */
    void welcome() {
        // After the first Play, every later start skips the card.
        if (prefs().getBoolean(PREF_WELCOME_DONE, false)) {
            begin();
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(px(28), px(22), px(28), px(16));
        TextView name = text(this.name, 20, 0xfff4f4f5);
        name.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        box.addView(name);
        TextView credit = text(PORT_BY, 15, 0xffa1a1aa);
        credit.setPadding(0, px(12), 0, px(6));
        box.addView(credit);
        TextView contact = text(PORT_TG, 16, 0xfffdf3dc);
        contact.setPadding(0, px(8), 0, 0);
        contact.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + PORT_TG)));
            } catch (Exception ignored) {
            }
        });
        box.addView(contact);
        // Stays null for other packages, so Play saves no language for them.
        Spinner textLanguage = null;
        if (hasBlackFlagTextLanguage(this)) {
            TextView label = text("Язык интерфейса и субтитров / Text & subtitles", 14, 0xffa1a1aa);
            label.setPadding(0, px(16), 0, px(4));
            box.addView(label);
            textLanguage = languageSpinner(TEXT_LANGUAGES, blackFlagTextLanguage(this));
            box.addView(textLanguage);
        }
        // A tap cycles the Vulkan driver auto -> system -> turnip; choosing turnip without its
        // file opens the picker.
        TextView gpu = text("", 14, 0xfffdf3dc);
        gpu.setPadding(0, px(14), 0, 0);
        // Re-reads the preference on every call, so the label follows each tap.
        final Runnable paintGpu = () -> gpu.setText("Драйвер Vulkan: " + driverLabel(driverMode(this)));
        gpu.setOnClickListener(view -> {
            cycleDriver(this);
            paintGpu.run();
        });
        paintGpu.run();
        box.addView(gpu);
        TextView logLink = text("Поделиться логом", 14, 0xfffdf3dc);
        logLink.setPadding(0, px(14), 0, 0);
        logLink.setOnClickListener(view -> Diag.share(this));
        box.addView(logLink);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        final Spinner selectedText = textLanguage;
        // Back or tapping outside finishes the activity. Play saves the language by spinner
        // position, which matches its TEXT_LANGUAGES index.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setView(scroll)
                .setPositiveButton("Играть / Play", (dialog, which) -> {
                    if (selectedText != null) {
                        setBlackFlagTextLanguage(this, TEXT_LANGUAGES[selectedText.getSelectedItemPosition()].code);
                    }
                    // Saved before begin, so a Turnip copy finishing later starts the game on its
                    // own.
                    prefs().edit().putBoolean(PREF_WELCOME_DONE, true).apply();
                    dialog.dismiss();
                    begin();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /** Unpacks the game's files off the UI thread, then looks for its game data. */
    void begin() {
        // Turnip chosen but its file missing: ask for the file first; the copy comes back here.
        if ("turnip".equals(driverMode(this)) && !turnipFile(this).isFile()) {
            say("Выберите файл драйвера Turnip (.so).");
            // The picked file comes back through onActivityResult and copyTurnip, which calls
            // begin again.
            pickTurnip();
            return;
        }
        // Unpacking is file I/O and runs off the UI thread.
        new Thread(this::prepare, "unpack").start();
    }

    /** Cycles the driver through auto -> system -> turnip, asking for the Turnip file when
        it's chosen but missing. */
    void cycleDriver(Context context) {
        String mode = driverMode(context);
        String next = "auto".equals(mode) ? "system" : "system".equals(mode) ? "turnip" : "auto";
        setDriverMode(context, next);
        // Re-reads the saved mode and asks for the file only when Turnip is now chosen.
        if ("turnip".equals(driverMode(context)) && !turnipFile(context).isFile()) {
            pickTurnip();
        }
    }

    static void setDriverMode(Context context, String mode) {
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putString(PREF_DRIVER, mode).apply();
    }

    Spinner languageSpinner(Language[] languages, String selected) {
        String[] labels = new String[languages.length];
        // A code not in the list selects the first entry.
        int chosen = 0;
        for (int i = 0; i < languages.length; i++) {
            labels[i] = languages[i].label;
            if (languages[i].code.equals(selected)) {
                chosen = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter);
        spinner.setSelection(chosen);
        return spinner;
    }

    /** Where the user's Turnip driver is kept, in the app's own files. */
    static File turnipFile(Context context) {
        return new File(context.getFilesDir(), "turnip-driver.so");
    }

    static final int PICK_DRIVER = 3;

    /** Open the system's file picker for the user's turnip .so. */
    void pickTurnip() {
        // The result comes back to onActivityResult under PICK_DRIVER.
        startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                PICK_DRIVER);
    }

    void copyTurnip(Uri from) {
        copyTurnipPicked(this, from);
    }

    /** Copies the picked Turnip driver into {@link #turnipFile}, off the UI thread; a
        GameStart past its welcome card then starts the game. */
    static void copyTurnipPicked(final Activity activity, final Uri from) {
        turnipStatus(activity, "Копирование драйвера Turnip…");
        new Thread(() -> {
            File turnip = turnipFile(activity);
            // Writes to .part and renames it, so a half-copied driver never passes the isFile
            // checks.
            File temporary = new File(turnip.getPath() + ".part");
            try (InputStream in = activity.getContentResolver().openInputStream(from);
                 FileOutputStream out = new FileOutputStream(temporary)) {
                // openInputStream can return null, and this turns that into a failure.
                if (in == null) {
                    throw new IOException("the picker returned no file");
                }
                byte[] block = new byte[65536];
                for (int read; (read = in.read(block)) > 0; ) {
                    out.write(block, 0, read);
                }
                if (!temporary.renameTo(turnip)) {
                    throw new IOException("can't name " + turnip);
                }
                // Only a GameStart whose welcome card is done starts the game. Otherwise the
                // change waits for the next full start.
                if (activity instanceof GameStart
                        && activity.getSharedPreferences("game", Context.MODE_PRIVATE)
                            .getBoolean(PREF_WELCOME_DONE, false)) {
                    activity.runOnUiThread(((GameStart) activity)::begin);
                } else {
                    turnipStatus(activity, "Turnip выбран. Изменение применится после полного перезапуска игры.");
                }
            } catch (Exception fail) {
                // A failed copy leaves any earlier driver file untouched.
                temporary.delete();
                turnipStatus(activity, "Не удалось скопировать Turnip: " + fail.getMessage());
            }
        }, "turnip-copy").start();
    }

    static void turnipStatus(Activity activity, String text) {
        activity.runOnUiThread(() -> {
            if (activity instanceof GameStart) {
                ((GameStart) activity).say(text);
            } else {
                android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Unpacks the game's files when this install hasn't yet, then looks for the game data. */
    void prepare() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // lastUpdateTime changes on every install or update, so an update triggers a fresh
            // unpack.
            String stamp = Long.toString(info.lastUpdateTime);
            File record = new File(dir, ".unpacked");
            // Unpack again after an update, or when the fixups file is missing.
            if (!stamp.equals(readFile(record)) || !new File(dir, "code/main.fixups.tsv").isFile()) {
                unpack(record, stamp);
            }
            // romfs touches views and starts activities, so it runs on the UI thread.
            ui(this::romfs);
        } catch (Exception e) {
            fail("Couldn't unpack " + name + ": " + e);
        }
    }

    /** Copies the game's files out of the assets, by the list in files.txt, or by walking
        the assets when there's none, and writes the install's stamp to record. */
    void unpack(File record, String stamp) throws Exception {
        AssetManager assets = getAssets();
        List<String> files = new ArrayList<>();
        try {
            for (String line : new String(readAsset("game/files.txt"), StandardCharsets.UTF_8).split("\n")) {
                // Lines are paths relative to game/; blank lines are skipped.
                if (!line.isEmpty()) {
                    files.add("game/" + line);
                }
            }
        } catch (FileNotFoundException none) {
            list(assets, "game", files);
        }
        // Clear what an earlier unpack left.
        for (String tree : new String[]{"code", "spv", "font", "aoc"}) {
            rm(new File(dir, tree));
        }
        dir.mkdirs();
        byte[] block = new byte[65536];
        for (int i = 0; i < files.size(); i++) {
            String asset = files.get(i);
            // Progress shows at files 1, 201, 401, … and at the last.
            if ((i + 1) % 200 == 1 || i == files.size() - 1) {
                say(String.format(java.util.Locale.ROOT, "Preparing %s for its first start… %d of %d"
                        + " files", name, i + 1, files.size()));
            }
            File to = new File(dir, asset.substring("game/".length()));
            to.getParentFile().mkdirs();
            // The shaders come packed: spv.zip is unpacked into spv/, not copied.
            if (asset.equals("game/" + SPV_ZIP)) {
                try (InputStream in = assets.open(asset, AssetManager.ACCESS_STREAMING)) {
                    unzip(in, new File(dir, "spv"), block, done -> say(String.format(java.util.Locale.ROOT,
                            "Preparing %s's shaders for its first start… %d files", name, done)));
                }
                continue;
            }
            try (InputStream in = assets.open(asset, AssetManager.ACCESS_STREAMING);
                 OutputStream out = new FileOutputStream(to)) {
                for (int read; (read = in.read(block)) > 0; ) {
                    out.write(block, 0, read);
                }
            }
        }
        // The stamp is written last, so an interrupted unpack repeats on the next start.
        try (OutputStream out = new FileOutputStream(record)) {
            out.write(stamp.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Count {
        void at(int files);
    }

    /** Deletes a file, or a folder with everything in it. */
    static void rm(File entry) {
        // listFiles returns null for a plain file, which is then just deleted.
        File[] children = entry.listFiles();
        if (children != null) {
            for (File child : children) {
                rm(child);
            }
        }
        entry.delete();
    }

    /** Extracts a zip into a folder, refusing entries that would land outside it; returns
        the number of files written and reports every 2000th to counted. */
    static int unzip(InputStream from, File to, byte[] block, Count counted) throws IOException {
        // The trailing separator stops a sibling such as "/x/games2" from passing as inside
        // "/x/games".
        String guard = to.getCanonicalPath() + File.separator;
        int total = 0;
        try (ZipInputStream in = new ZipInputStream(from)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(to, entry.getName());
                // One entry that resolves outside the folder, for example through "..", aborts the
                // whole extraction with what was already written left in place.
                if (!out.getCanonicalPath().startsWith(guard)) {
                    throw new IOException("a file outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream file = new FileOutputStream(out)) {
                        for (int read; (read = in.read(block)) > 0; ) {
                            file.write(block, 0, read);
                        }
                    }
                    total++;
                    // Only every 2000th file is reported: 2000, 4000, and so on. counted may be
                    // null.
                    if (total % 2000 == 0 && counted != null) {
                        counted.at(total);
                    }
                }
            }
        }
        return total;
    }

    /** Every file of an asset tree: a directory has no size of its own, so assets can't be
        told files from folders any other way. */
    static void list(AssetManager assets, String at, List<String> files) throws Exception {
        String[] children = assets.list(at);
        // An asset with no children is taken as a file. An empty folder lands here too.
        if (children == null || children.length == 0) {
            // RomFS.img is read straight out of the apk, never unpacked.
            if (!at.endsWith("/" + ROMFS)) {
                files.add(at);
            }
            return;
        }
        for (String child : children) {
            list(assets, at + "/" + child, files);
        }
    }

    /**
     * Finds the game data and starts the engine on it: stored in the apk, in the app's OBB
     * folder, the file picked before, or a cache somewhere on the device. When none works,
     * says why and offers the picker.
     */
    void romfs() {
        try {
            // openFd only works for assets stored uncompressed. A missing or compressed RomFS.img
            // throws FileNotFoundException and falls through to the searches outside the apk.
            AssetFileDescriptor slot = getAssets().openFd("game/" + ROMFS);
            // The dup lets the descriptor outlive slot.close(). detachFd hands the raw int to the
            // engine, which then owns it. The offset and length locate the asset inside the apk.
            int fd = ParcelFileDescriptor.dup(slot.getFileDescriptor()).detachFd();
            long offset = slot.getStartOffset();
            long length = slot.getLength();
            slot.close();
            start(fd, offset, length);
            return;
        } catch (FileNotFoundException none) {
            // Not in the apk: look for it outside.
        } catch (Exception e) {
            fail("Couldn't open " + name + "'s data in the app: " + e);
            return;
        }

        String obbProblem = null;
        try {
            // The OBB name follows the platform pattern main.<versionCode>.<package>.obb. It
            // changes with every version code, so an OBB from another version isn't found.
            String file = "main." + getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode()
                + "." + getPackageName() + ".obb";
            // An entry is null when its storage isn't mounted.
            for (File folder : getObbDirs()) {
                File obb = folder == null ? null : new File(folder, file);
                if (obb != null && obb.isFile()) {
                    // open returns null on success. Otherwise the last OBB's problem is kept for
                    // the message below.
                    obbProblem = open(ParcelFileDescriptor.open(obb, ParcelFileDescriptor.MODE_READ_ONLY),
                            obb.getPath());
                    if (obbProblem == null) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            obbProblem = "The game data in the app's OBB folder can't be read: " + e.getMessage();
        }

        String fileProblem = null;
        String pick = prefs().getString(PREF_URI, null);
        if (pick != null) {
            try {
                fileProblem = open(getContentResolver().openFileDescriptor(Uri.parse(pick), "r"),
                        "the file you picked");
            } catch (SecurityException e) {
                fileProblem = "This app may no longer read the game data you picked before.";
            } catch (Exception e) {
                fileProblem = "The game data you picked before can't be opened: " + e.getMessage();
            }
            if (fileProblem == null) {
                return;
            }
        }

        // The search covers the usual folders first, then the media index.
        String found = findCache();
        if (found == null) {
            found = findCacheMediaStore();
        }
        if (found != null) {
            try {
                fileProblem = open(ParcelFileDescriptor.open(new File(found), ParcelFileDescriptor.MODE_READ_ONLY), found);
            } catch (Exception e) {
                fileProblem = "The cache at " + found + " can't be opened: " + e.getMessage();
            }
            if (fileProblem == null) {
                return;
            }
        }
        // No problems at all means nothing was found anywhere, so the user gets instructions
        // instead of an error.
        if (fileProblem == null && obbProblem == null) {
            say("Put " + name + "'s cache (" + dataName() + ", " + gb(dataBytes)
                    + ") anywhere on the phone or its SD card and start the game again, or pick it below.");
        } else {
            say((fileProblem != null ? fileProblem : obbProblem)
                    + "\n\nPick " + dataName() + " again.");
        }
        // romfs runs on the UI thread (prepare posts it through ui), so the view can be touched
        // directly.
        choose.setVisibility(View.VISIBLE);
    }

    /** Whether a file may be this game's cache: named after the game or ending in .romfs,
        and of the game data's size when that's known. */
    boolean sameCache(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName();
        boolean named = name.equals(dataName()) || name.toLowerCase(java.util.Locale.ROOT).endsWith(".romfs");
        // When the data size is unknown (zero or below), any size passes.
        return named && (dataBytes <= 0 || file.length() == dataBytes);
    }

    /** This game's cache in the usual places: the app's own folders, Download, Documents
        and the root of the shared storage, each and one level below it. */
    String findCache() {
        List<File> places = new ArrayList<>();
        File own = getExternalFilesDir(null);
        if (own != null) {
            places.add(own);
            // This is the parent of the app's external files folder, the app's own folder under
            // Android/data.
            places.add(own.getParentFile());
            places.add(new File(own, "games/" + id));
        }
        places.add(new File("/sdcard/Download"));
        places.add(new File("/sdcard/Documents"));
        places.add(new File("/sdcard"));
        for (File place : places) {
            if (place == null) {
                continue;
            }
            // The exact name is tried first, then any matching file one level down.
            File guess = new File(place, dataName());
            if (sameCache(guess)) {
                return guess.getAbsolutePath();
            }
            File[] children = place.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (sameCache(child)) {
                        return child.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /** This game's cache anywhere the media index knows of a .romfs file, newest first. */
    String findCacheMediaStore() {
        try {
            String[] columns = {MediaStore.Files.FileColumns.DATA};
            Cursor rows = getContentResolver()
                .query(
                    MediaStore.Files.getContentUri("external"),
                    columns,
                    MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
                    new String[] {"%.romfs"},
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            // query may return null when there's no provider to ask.
            if (rows == null) {
                return null;
            }
            try {
                while (rows.moveToNext()) {
                    String path = rows.getString(0);
                    if (path != null && sameCache(new File(path))) {
                        return path;
                    }
                }
            } finally {
                rows.close();
            }
        } catch (Exception nothing) {
            // No index to search: nothing found.
        }
        return null;
    }

    /** Checks that a file is this game's data and starts the engine on it, copying its DLC
        out first when it has some. Returns null when it did, else what's wrong. */
    String open(ParcelFileDescriptor slot, String where) {
        try {
            if (slot == null) {
                return "The game data (" + where + ") can't be opened.";
            }
            long given = slot.getStatSize();
            byte[] magic = new byte[8];
            // The game data must start with the 8 ASCII bytes "DMROMFS1". A short read counts as a
            // mismatch.
            if (Os.pread(slot.getFileDescriptor(), magic, 0, 8, 0) != 8
                    || !new String(magic, StandardCharsets.US_ASCII).equals("DMROMFS1")) {
                // Every rejection closes the descriptor, since the caller moves on to the next
                // candidate.
                slot.close();
                return "That file (" + where + ") isn't " + name + "'s game data.";
            }
            // A different size is another version of the game data, or an incomplete copy.
            if (dataBytes > 0 && given != dataBytes) {
                slot.close();
                return String.format(java.util.Locale.ROOT,
                    "That file (%s) is %s, but %s's game data is %s: it's another version, or not"
                            + " copied completely.", where, gb(given), name, gb(dataBytes));
            }
            // The engine mounts only the first romfsBytes. Any DLC table lies beyond it. When the
            // size is unknown, the whole file is used.
            long size = romfsBytes > 0 ? romfsBytes : given;
            if (dlcAt <= 0) {
                start(slot.detachFd(), 0, size);
                return null;
            }
            // The game carries DLC: copy it out off the UI thread, then start.
            long base = size;
            // Returns null at once, so callers treat the data as found. The engine starts later
            // from this thread, or the error is shown there.
            new Thread(() -> {
                String trouble;
                try {
                    trouble = dlc(slot.getFileDescriptor());
                } catch (Exception e) {
                    trouble = "Couldn't copy " + name + "'s DLC out of its game data: " + e.getMessage();
                }
                if (trouble != null) {
                    try {
                        slot.close();
                    } catch (IOException ignored) {
                    }
                    say(trouble);
                    ui(() -> choose.setVisibility(View.VISIBLE));
                    return;
                }
                // Detached only once the DLC is in place. On failure above, the slot is closed
                // instead.
                final int fd = slot.detachFd();
                ui(() -> {
                    try {
                        start(fd, 0, base);
                    } catch (Exception e) {
                        fail("Couldn't start " + name + ": " + e);
                    }
                });
            }, "dlc").start();
            return null;
        } catch (Exception e) {
            return "The game data (" + where + ") can't be read: " + e.getMessage();
        }
    }

    /** The entry count of a DMAOCPK1 DLC table header, or -1 when the bytes aren't one or
        the count is out of range. */
    static int dlcCount(byte[] head) {
        // Header layout: 8 magic bytes, then a little-endian int count at byte 8. Bytes 12 to 15
        // aren't read. Counts over 2000 are refused.
        if (head.length < 16 || !new String(head, 0, 8, StandardCharsets.US_ASCII).equals("DMAOCPK1")) {
            return -1;
        }
        int count = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        return count >= 0 && count <= 2000 ? count : -1;
    }

    /** The {id, offset, length} records of a DLC table, or null when the table is short or a
        record is out of range or lies outside limit. */
    static long[][] dlcRecords(byte[] list, long limit) {
        int total = dlcCount(list);
        // The table is 16 header bytes plus 24 per record. For example, 3 records need 88 bytes.
        if (total < 0 || list.length < 16 + 24 * total) {
            return null;
        }
        ByteBuffer read = ByteBuffer.wrap(list).order(ByteOrder.LITTLE_ENDIAN);
        long[][] records = new long[total][];
        for (int i = 0; i < total; i++) {
            // Each record holds an unsigned 32-bit id at +0, skips 4 bytes, then an offset (long)
            // at +8 and a length (long) at +16.
            int at = 16 + 24 * i;
            long entitlement = read.getInt(at) & 0xffffffffL, offset = read.getLong(at + 8), length = read.getLong(at + 16);
            // Offsets count from the table's start and must lie past the table itself. Each image
            // must end within limit, which is the bytes from dlcAt to the end of the data.
            if (entitlement == 0 || entitlement > 2000 || offset < 16 + 24 * total || length < 0
                    || offset + length > limit) {
                return null;
            }
            records[i] = new long[] {entitlement, offset, length};
        }
        return records;
    }

    /** Copies the DLC images out of the game data into dir/aoc, one file per id, unless the
        copy there is already of this game data. Returns null when done, else what's wrong. */
    String dlc(FileDescriptor data) throws Exception {
        byte[] head = new byte[16];
        // The table sits at dlcAt in the game data. A short read counts as no table.
        int total = Os.pread(data, head, 0, 16, dlcAt) == 16 ? dlcCount(head) : -1;
        if (total < 0) {
            return "The game data holds no DLC where this app expects it: pick the file"
                    + " that came with this app.";
        }
        int bytes = 16 + 24 * total;
        byte[] list = new byte[bytes];
        // pread may return fewer bytes than asked, so the read loops until the table is complete.
        for (int at = 0; at < bytes;) {
            int read = Os.pread(data, list, at, bytes - at, at + dlcAt);
            if (read <= 0) {
                return "The DLC in the game data can't be read: it ends early.";
            }
            at += read;
        }
        long[][] records = dlcRecords(list, dataBytes - dlcAt);
        if (records == null) {
            return "The DLC in the game data can't be read: an image lies outside it.";
        }
        int[] ids = new int[total];
        long[] offset = new long[total], length = new long[total];
        long totalData = 0;
        for (int i = 0; i < total; i++) {
            // This is the record's id, which names its image file, e.g. "12.img".
            ids[i] = (int) records[i][0];
            offset[i] = records[i][1];
            length[i] = records[i][2];
            totalData += length[i];
        }
        CRC32 checksum = new CRC32();
        checksum.update(list);
        // The record names the game data the images were copied out of.
        String stamp = dataBytes + ":" + Long.toHexString(checksum.getValue());
        File out = new File(dir, "aoc"), record = new File(out, ".pack");
        boolean ready = stamp.equals(readFile(record));
        // The images are reused only when the stamp matches and every image is present at its
        // exact length.
        for (int i = 0; i < total && ready; i++) {
            ready = new File(out, ids[i] + ".img").length() == length[i];
        }
        if (ready) {
            return null;
        }
        // Anything stale is wiped and all images are copied again. The space check comes after, so
        // the freed room counts.
        rm(out);
        out.mkdirs();
        // Keeps 64 MiB (64 << 20 = 67,108,864 bytes) free beyond the images.
        if (out.getUsableSpace() < totalData + (64 << 20)) {
            return String.format(java.util.Locale.ROOT,
                "There isn't room on this device to copy %s's DLC out of its game data (%s).",
                name, gb(totalData));
        }
        byte[] block = new byte[4 << 20];
        long reported = -1, copied = 0;
        for (int i = 0; i < total; i++) {
            // Each image is written as .part and renamed when complete, so the length check above
            // never sees a half-written image as finished.
            File image = new File(out, ids[i] + ".img.part");
            try (OutputStream into = new FileOutputStream(image)) {
                for (long at = dlcAt + offset[i], left = length[i]; left > 0;) {
                    int got = Os.pread(data, block, 0, (int) Math.min(block.length, left), at);
                    if (got <= 0) {
                        throw new IOException("the game data ends early");
                    }
                    into.write(block, 0, got);
                    at += got;
                    left -= got;
                    copied += got;
                    // Reports once per 64 MiB crossed, not per 4 MiB block.
                    if (copied / (64 << 20) != reported) {
                        reported = copied / (64 << 20);
                        say(String.format(java.util.Locale.ROOT,
                            "Copying %s's DLC for its first start… %s of %s", name, gb(copied), gb(totalData)));
                    }
                }
            }
            if (!image.renameTo(new File(out, ids[i] + ".img"))) {
                throw new IOException("can't name " + image);
            }
        }
        // The stamp is written last, so an interrupted copy is redone on the next start.
        try (OutputStream written = new FileOutputStream(record)) {
            written.write(stamp.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent back) {
        // Driver picks are handled apart from game data picks.
        if (request == PICK_DRIVER) {
            if (result == RESULT_OK && back != null && back.getData() != null) {
                copyTurnip(back.getData());
            }
            return;
        }
        if (request != PICK || result != RESULT_OK || back == null || back.getData() == null) {
            return;
        }
        Uri picked = back.getData();
        try {
            // Keeps read access across restarts, so PREF_URI still opens next time.
            getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException noPersist) {
            // Not persistable: the file can still be opened this once.
        }
        String problem;
        try {
            problem = open(getContentResolver().openFileDescriptor(picked, "r"), "the file you picked");
        } catch (Exception e) {
            problem = "The file you picked can't be opened: " + e.getMessage();
        }
        if (problem == null) {
            // Saved only when the file passed; open has already started the engine on it.
            prefs().edit().putString(PREF_URI, picked.toString()).apply();
        } else {
            say(problem + "\n\nPick " + dataName() + " again.");
        }
    }

    /** The labels of the text languages, in {@link #TEXT_LANGUAGES} order. */
    static String[] blackFlagLanguageNames() {
        String[] names = new String[TEXT_LANGUAGES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = TEXT_LANGUAGES[i].label;
        }
        return names;
    }

    static String blackFlagTextLanguage(Context context) {
        // Russian when the device speaks Russian, else English; a saved choice wins when it's
        // a known code.
        String fallback = "ru".equals(java.util.Locale.getDefault().getLanguage()) ? "ru" : "en";
        String code = context.getSharedPreferences("game", Context.MODE_PRIVATE)
                .getString(PREF_BLACK_FLAG_TEXT_LANGUAGE, fallback);
        for (Language language : TEXT_LANGUAGES) {
            if (language.code.equals(code)) {
                return code;
            }
        }
        return fallback;
    }

    static int blackFlagLanguageIndex(Context context) {
        String code = blackFlagTextLanguage(context);
        for (int i = 0; i < TEXT_LANGUAGES.length; i++) {
            if (TEXT_LANGUAGES[i].code.equals(code)) {
                return i;
            }
        }
        return 0;
    }

    static void setBlackFlagTextLanguage(Context context, String code) {
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit()
                .putString(PREF_BLACK_FLAG_TEXT_LANGUAGE, code).apply();
    }

    /** Hands the engine the game data, the driver and the game's settings, then opens it. */
    void start(int romfsFd, long offset, long length) throws Exception {
        // The engine gets the data as a descriptor plus a byte window, in the form
        // "fd:<fd>:<offset>:<length>". For example, "fd:57:1048576:4000000000" is a slice of the
        // apk. A standalone file has offset 0.
        Os.setenv("DM_ROMFS", "fd:" + romfsFd + ":" + offset + ":" + length, true);
        String mode = driverMode(this);
        File turnip = turnipFile(this);
        // The Turnip file's path unless "system" is chosen or the file is missing.
        Os.setenv("DM_VK_DRIVER", "system".equals(mode) || !turnip.isFile() ? "system" : turnip.getAbsolutePath(), true);
        // The display settings overwrite any earlier value. They come before defaults.txt, which
        // sets only unset names, so defaults.txt can't change them. DM_FPS_HOLD keeps any value
        // the process already has.
        if (hasBlackFlagTextLanguage(this)) {
            applyBlackFlagDisplay();
            Os.setenv("DM_FPS_HOLD", "off", false);
        }
        String defaults = readFile(new File(dir, "defaults.txt"));
        if (defaults != null) {
            // The game's NAME=value defaults; a variable already set keeps its value.
            for (String entry : defaults.split("\n")) {
                int equals = entry.indexOf('=');
                // Skips comment lines and lines with no name before the '=', such as "=x" or lines
                // without one.
                if (entry.startsWith("#") || equals <= 0) {
                    continue;
                }
                Os.setenv(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim(), false);
            }
        }
        // The language settings come after the defaults and overwrite them, so the chosen language
        // always wins over defaults.txt.
        if (hasBlackFlagTextLanguage(this)) {
            applyBlackFlagLanguages();
        }
        Os.setenv("DM_BRAND", "AC4 by examplemaker", true);
        startActivity(new Intent(this, GameActivity.class));
        overridePendingTransition(0, 0);
        // Finishing here means Back from the game doesn't return to the launch screen.
        finish();
    }

    // The launch screen: the game's cover and name, a status line, and a button to pick the
    // game data, hidden until it's needed.
    void layout() {
        getWindow().getDecorView().setBackgroundColor(0xff0b0b0c);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(px(48), px(24), px(48), px(24));

        // The cover from the unpacked files, else from the assets.
        Bitmap cover = BitmapFactory.decodeFile(new File(dir, "icon.jpg").getPath());
        if (cover == null) {
            try {
                byte[] bytes = readAsset("game/icon.jpg");
                cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignored) {
            }
        }
        if (cover != null) {
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(cover);
            icon.setClipToOutline(true);
            column.addView(icon, new LinearLayout.LayoutParams(px(120), px(120)));
        }
        TextView title = text(name, 22, 0xfff4f4f5);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setPadding(0, px(16), 0, px(8));
        column.addView(title);
        status = text("Starting\u2026", 14, 0xffa1a1aa);
        status.setMaxWidth(px(560));
        column.addView(status);

        choose = text("Choose the game data\u2026", 16, 0xff0b0b0c);
        choose.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        choose.setPadding(px(22), px(10), px(22), px(10));
        choose.setBackgroundColor(0xfffdf3dc);
        choose.setVisibility(View.GONE);
        choose.setOnClickListener(view -> {
            Intent ask = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            startActivityForResult(ask, PICK);
        });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = px(20);
        column.addView(choose, layout);

        setContentView(column);
    }

    TextView text(String string, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(string);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    void say(String message) {
        ui(() -> status.setText(message));
    }

    void fail(String message) {
        say(message);
        android.util.Log.e("DroidPlay", message);
    }

    void ui(Runnable work) {
        // Runs inline on the main thread; otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            runOnUiThread(work);
        }
    }

    int px(int dp) {
        // Converts dp to pixels. For example, 48 dp at density 2.75 is 132 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    SharedPreferences prefs() {
        return getSharedPreferences("game", MODE_PRIVATE);
    }

    /**
     * The file name of this game's cache: the game's name without the characters file names
     * can't hold, plus ".romfs".
     */
    String dataName() {
        // Drops the characters file names can't hold, then trims. For example, "Foo: Bar?" gives
        // "Foo Bar.romfs".
        return name.replaceAll("[/\\\\:*?\"<>|]", "").trim() + ".romfs";
    }

    /** A size in gigabytes, to one decimal. */
    static String gb(long bytes) {
        // Uses decimal gigabytes, e.g. 4,500,000,000 bytes gives "4.5 GB". A negative size gives
        // text instead.
        return bytes < 0 ? "its size unknown" : String.format(java.util.Locale.ROOT, "%.1f GB", bytes / 1e9);
    }

    /** The whole of an asset. */
    byte[] readAsset(String path) throws Exception {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            for (int read; (read = in.read(block)) > 0; ) {
                bytes.write(block, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    static String readFile(File one) {
        try (InputStream in = new java.io.FileInputStream(one)) {
            // Reads at most 1 MiB in a single read. Any failure, including a missing file, gives
            // null.
            byte[] head = new byte[(int) Math.min(one.length(), 1 << 20)];
            int got = in.read(head);
            return got < 0 ? "" : new String(head, 0, got, StandardCharsets.UTF_8);
        } catch (Exception none) {
            return null;
        }
    }

}
