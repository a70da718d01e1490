package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** DroidPlay's saves: backups, the one-game install's save, export, import and earlier saves. */
public class LauncherSavesTest extends Launchers {

    File internal(String path) {
        return new File(phone.app.getFilesDir(), path);
    }

    /** A zip of name/text pairs. */
    File zip(String name, String... entries) throws Exception {
        File f = new File(phone.app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    void waitFor(String title) {
        until(() -> dialog() != null && dialog().isShowing() && title.equals(title()));
        assertEquals(phone.screen(), title, title());
    }

    @Test
    public void backUpSavesCopiesTheSaveFoldersWithTheirAttributes() throws Exception {
        write(internal("saves/" + A + "/progress.bin"), "p");
        launcher();
        tap("Back up saves");
        String where = ShadowToast.getTextOfLatestToast().substring("Saves backed up to ".length());
        assertEquals("p", read(new File(where, "saves/" + A + "/progress.bin")));
        assertTrue(new File(where, "xattrs.tsv").isFile());
        assertTrue(read(new File(where, "README.txt")).startsWith("DroidPlay save backup"));
    }

    @Test
    public void aWaitingBackupIsPutBackAtStart() throws Exception {
        write(internal("saves/" + A + "/progress.bin"), "now");
        write(new File(phone.ext, "backups/restore/saves/" + A + "/progress.bin"), "then");
        launcher();
        assertEquals("then", read(internal("saves/" + A + "/progress.bin")));
        assertFalse(new File(phone.ext, "backups/restore").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saves restored (the ones before are in "));
    }

    @Test
    public void theOneGameInstallsSaveIsCopiedToTheMarkedGame() throws Exception {
        write(internal("save/progress.bin"), "old");
        File dir = game(A, nacp("Forest Tale", 0, null));
        write(new File(dir, "legacy_save"), "");
        launcher();
        assertEquals("old", read(internal("saves/" + A + "/progress.bin")));
        assertTrue(new File(dir, "legacy_save.done").isFile());
        assertTrue(internal("save/progress.bin").isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your save was copied for Forest Tale"));
    }

    @Test
    public void exportWritesTheSaveAsAZipWhereThePickerSays() throws Exception {
        write(internal("saves/" + A + "/progress.bin"), "p");
        game(A, nacp("Forest Tale", 0, null));
        Launcher launcher = panel(A);
        tap("Export…");
        File out = new File(phone.app.getCacheDir(), "export.zip");
        Intent asked = picked(launcher, Uri.fromFile(out));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        waitFor("Save exported");
        try (ZipFile zip = new ZipFile(out)) {
            assertEquals("p", new String(zip.getInputStream(zip.getEntry("saves/" + A + "/progress.bin")).readAllBytes()));
            assertTrue(zip.getEntry("README.txt") != null && zip.getEntry("xattrs.tsv") != null);
        }
    }

    @Test
    public void importFromAZipReplacesTheSaveAndKeepsTheOneBefore() throws Exception {
        write(internal("saves/" + A + "/progress.bin"), "mine");
        game(A, nacp("Forest Tale", 0, null));
        Launcher launcher = panel(A);
        tap("Import…");
        item(0);
        picked(launcher, Uri.fromFile(zip("export.zip", "saves/" + A + "/progress.bin", "theirs", "xattrs.tsv", "")));
        waitFor("Import this save?");
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor("Save imported");
        assertEquals("theirs", read(internal("saves/" + A + "/progress.bin")));
        List<Saves.Found> kept = Saves.kept(new File(phone.ext, "backups"), A);
        assertEquals("mine", read(new File(kept.get(0).account, "progress.bin")));
    }

    @Test
    public void importRefusesWhatItCantReadAndWarnsOfAnotherGamesSave() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        Launcher launcher = panel(A);
        File staging = launcher.saves.staging();
        String[][] refusals = {
            {"notes.txt", "just text", "notes.txt isn't a zip."},
            {"save.rar", "Rar!\u001a\u0007\u0000", "RAR archives can't be opened on a phone"},
            {"save.7z", "7z\u00bc\u00af\u0027\u001c", "7z archives can't be opened on a phone"},
        };
        for (String[] r : refusals) {
            File f = write(new File(phone.app.getCacheDir(), r[0]), r[1].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            assertTrue(r[2], launcher.saves.stageFile(Uri.fromFile(f), staging, 1 << 20).startsWith(r[2]));
        }
        // Deflate64: the method field of both headers set to 9.
        byte[] b = Launcher.readAll(zip("big.zip", "saves/x.bin", "x"));
        for (int i = 0; i + 4 < b.length; i++) {
            if (b[i] == 'P' && b[i + 1] == 'K' && (b[i + 2] == 3 || b[i + 2] == 1)) b[i + (b[i + 2] == 3 ? 8 : 10)] = 9;
        }
        File deflate64 = write(new File(phone.app.getCacheDir(), "d64.zip"), b);
        assertTrue(launcher.saves.stageFile(Uri.fromFile(deflate64), staging, 1 << 20)
                .contains("(Deflate64, which Windows uses for big zips)"));
        try {
            launcher.saves.stageFile(Uri.fromFile(zip("large.zip", "a.bin", "0123456789")), staging, 5);
            throw new AssertionError("a zip past the budget was taken");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("too big"));
        }
        tap("Import…");
        item(0);
        picked(launcher, Uri.fromFile(zip("junk.zip", ".DS_Store", "x")));
        waitFor("No save found");
        tap("OK");
        tap("Import…");
        item(0);
        picked(launcher, Uri.fromFile(zip("other.zip", "saves/0100CCCC00000000/progress.bin", "p")));
        waitFor("Import this save?");
        assertTrue(phone.screen().contains("This is the save of another game: 0100CCCC00000000"));
        assertEquals("Import anyway", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void importFromAPickedFolderReadsItThroughTheDocumentProvider() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        File folder = new File(phone.app.getCacheDir(), "Forest save");
        write(new File(folder, "slot1.sav"), "s1");
        write(new File(folder, "sub/slot2.sav"), "s2");
        Launcher launcher = panel(A);
        tap("Import…");
        item(1);
        picked(launcher, FolderProvider.serve(phone.app, folder));
        waitFor("Import this save?");
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor("Save imported");
        assertEquals("s1", read(internal("saves/" + A + "/slot1.sav")));
        assertEquals("s2", read(internal("saves/" + A + "/sub/slot2.sav")));
    }

    @Test
    public void aSaveFromTheComputerIsOfferedWhenTheAppComesToTheFront() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        write(new File(phone.ext, "import/" + A + "/slot1.sav"), "from the computer");
        launcher();
        waitFor("Import this save from your computer?");
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor("Save imported");
        assertEquals("from the computer", read(internal("saves/" + A + "/slot1.sav")));
        assertFalse(new File(phone.ext, "import/" + A).exists());
    }

    @Test
    public void anEarlierSaveIsPutBack() throws Exception {
        game(A, nacp("Forest Tale", 0, null));
        write(internal("saves/" + A + "/slot1.sav"), "now");
        write(new File(phone.ext, "backups/20240101-120000/saves/" + A + "/slot1.sav"), "then");
        panel(A);
        tap("Restore…");
        item(0);
        assertEquals("Put this save back?", title());
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor("Save restored");
        assertEquals("then", read(internal("saves/" + A + "/slot1.sav")));
    }

    @Test
    public void findKnowsEachLayout() throws Exception {
        File t = new File(phone.app.getCacheDir(), "trees");
        String user = "0123456789ABCDEF0123456789ABCDEF";
        write(new File(t, "yuzu/nand/user/save/0000000000000000/" + user + "/" + A + "/s.bin"), "y");
        write(new File(t, "ryu/0000000000000001/0/s.bin"), "r");
        byte[] extra = new byte[0x40];
        for (int i = 0; i < 8; i++) extra[i] = (byte) (0x0100AAAA00000000L >> (8 * i));
        write(new File(t, "ryu/0000000000000001/ExtraData0"), extra);
        byte[] jksv = new byte[0x40];
        System.arraycopy("JKSV".getBytes(), 0, jksv, 0, 4);
        System.arraycopy(extra, 0, jksv, 5, 8);
        write(new File(t, "jksv/Player/" + Saves.JKSV_META), jksv);
        write(new File(t, "jksv/Player/s.bin"), "j");
        write(new File(t, "edizon/Bob/" + Saves.EDIZON_META), "{\"title_id\": \"" + A + "\", \"user_name\": \"Bob\"}");
        write(new File(t, "edizon/Bob/s.bin"), "e");
        write(new File(t, "checkpoint/0x" + A + " Forest/20240101-120000 Bob/s.bin"), "c");
        write(new File(t, "title/" + A + "/s.bin"), "t");
        String[][] expect = {
            {"yuzu", "yuzu", "user " + user}, {"ryu", "Ryujinx", "0000000000000001"}, {"jksv", "JKSV", "Player"},
            {"edizon", "EdiZon", "Bob, Bob"}, {"checkpoint", "Checkpoint", "20240101-120000 Bob"}, {"title", "title", A},
        };
        for (String[] e : expect) {
            List<Saves.Found> found = Saves.find(new File(t, e[0]), A, Collections.emptySet(), Collections.emptySet());
            assertEquals(e[0], 1, found.size());
            assertEquals(e[0], e[1], found.get(0).format);
            assertEquals(e[0], e[2], found.get(0).label);
            assertEquals(e[0], A, found.get(0).titleId);
        }
        // A bare folder: the one that shares the most names with the save here.
        write(new File(t, "bare/backup/slot1.sav"), "b");
        write(new File(t, "bare/backup/slot2.sav"), "b");
        write(new File(t, "bare/other/x.txt"), "b");
        Saves.Found bare = Saves.find(new File(t, "bare"), A, Collections.singleton("slot1.sav"), Collections.emptySet()).get(0);
        assertEquals("folder", bare.format);
        assertTrue(bare.matched);
        assertEquals("backup", bare.label);
        assertNull(bare.titleId);
        assertTrue(Saves.find(new File(t, "none"), A, Collections.emptySet(), Collections.emptySet()).isEmpty());
    }

    @Test
    public void unzipRefusesEntriesOutsideTheFolderAndPastTheLimit() throws Exception {
        File dest = new File(phone.app.getCacheDir(), "out");
        try {
            Saves.unzip(zip("evil.zip", "../evil.txt", "x"), dest, 1000);
            throw new AssertionError("an entry outside the folder was written");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("a file outside the folder"));
        }
        assertFalse(new File(phone.app.getCacheDir(), "evil.txt").exists());
        assertEquals(1, Saves.unzip(zip("ok.zip", "__MACOSX/x", "j", "a/b.txt", "0123456789"), dest, 11));
        try {
            Saves.unzip(zip("big.zip", "a.txt", "0123456789", "b.txt", "0123456789"), dest, 15);
            throw new AssertionError("past the limit");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("too big"));
        }
    }
}
