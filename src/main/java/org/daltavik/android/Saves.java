package org.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

// Filesystem plumbing for saves: finding them in a picked tree in the
// layouts the save tools and emulators write, keeping and installing
// them, and zipping and unzipping them.  Attribute handling sits
// behind an interface.
final class Saves {

    // A save as found in a tree.  format says where it came from:
    // yuzu, title, DroidPlay, JKSV, EdiZon, Ryujinx, Checkpoint,
    // folder or kept.
    static final class Found {
        File account;    // the account save folder, null if none
        /**
         * Set by count, not reset, so counting twice adds twice.
         */
        long bytes;      // everything in it
        File device;     // the device-wide folder, null if none
        int files;
        String format;
        String label;    // user name, folder name, ...
        boolean matched; // picked by its file names matching ours
        long newest;     // newest file in it, in ms
        /**
         * 16 upper-case hex digits, or null when unknown.
         */
        String titleId;
        boolean unmatched; // none of its file names match ours
        File xattrs;     // attribute records saved alongside, if any
        String xattrsAccount; // the account tree's path in xattrs
        String xattrsDevice;

        /**
         * When a save has both, the account tree is the one shown and compared.
         */
        File main() {
            return (account != null) ? account : device;
        }
    }

    /**
     * Group 1 is the title id and group 2 the "_device" suffix. edizon nests this pattern, which
     * shifts the groups.
     */
    static final Pattern TITLE = Pattern.compile("(?i)(0[1-7][0-9a-f]{14})(_device)?");
    // Checkpoint names its title folders "0x<title id>", sometimes
    // with more text after a space.
    static final Pattern CHECKPOINT = Pattern.compile("(?i)0x(0[1-7][0-9a-f]{14})( .*)?");
    static final Pattern USER = Pattern.compile("(?i)[0-9a-f]{32}");
    static final Pattern HEX16 = Pattern.compile("(?i)[0-9a-f]{16}");
    static final String JKSV_META = ".nx_save_meta.bin";
    static final String EDIZON_META = "edizon_save_metadata.json";
    // the names the backup tools put on dated backup folders
    static final Pattern DATED = Pattern.compile(
        ".+ - \\d{4}\\.\\d{2}\\.\\d{2} @ \\d{2}\\.\\d{2}\\.\\d{2}|\\d{8}_\\d{6}|\\d{8}-\\d{6}( .*)?");

    // Find the saves in the tree the user picked, newest first.
    static List<Found> find(File tree, String localTitle, Set<String> accountFiles, Set<String> deviceFiles) {
        List<Found> out = new ArrayList<>();
        scan(tree, 0, null, out);
        // nothing recognizable: treat the tree itself as a save
        if (out.isEmpty()) {
            Found bare = bare(tree, accountFiles, deviceFiles);
            if (bare != null) out.add(bare);
        }
        // keep only saves for this title, or of unknown title, if any
        List<Found> ours = new ArrayList<>();
        for (Found f : out)
            if (f.titleId == null || f.titleId.equalsIgnoreCase(localTitle))
                ours.add(f);
        // When no save is for this title or of unknown title, every save found is kept rather than
        // none.
        if (!ours.isEmpty()) out = ours;
        for (Found f : out) {
            if (f.account != null) count(f.account, f, true);
            if (f.device != null) count(f.device, f, true);
            // with names to compare against, flag a save sharing none
            if (!f.matched && (!accountFiles.isEmpty() || !deviceFiles.isEmpty()))
                f.unmatched = overlap(f.main(), accountFiles) + overlap(f.main(), deviceFiles) == 0;
        }
        // Saves with no files have newest 0 and go last.
        Collections.sort(out, (a, b) -> Long.compare(b.newest, a.newest));
        return out;
    }

    // Walk a tree for saves, adding them to out; true if any were found.
    static boolean scan(File d, int depth, String titleId, List<Found> out) {
        // Title and Checkpoint folders recurse with depth + 2, so they use up this budget faster.
        if (depth > 8) return false;
        File jksv = new File(d, JKSV_META);
        File edizon = new File(d, EDIZON_META);
        // A folder holding a tool's meta file is a save itself and is not searched further. JKSV
        // wins over EdiZon when both are present.
        if (jksv.isFile()) {
            out.add(jksv(d, jksv, titleId));
            return true;
        }
        if (edizon.isFile()) {
            out.add(edizon(d, edizon, titleId));
            return true;
        }
        if (ryujinx(d)) { out.add(ryujinxSave(d)); return true; }
        Map<String, Found> byTitle = new LinkedHashMap<>();
        // an all-zero user folder holds device saves
        boolean deviceUser = d.getName().matches("0{32}");
        boolean found = false;
        for (File f : list(d)) {
            if (!f.isDirectory()) continue;
            String n = f.getName();
            Matcher t = TITLE.matcher(n);
            Matcher cp = CHECKPOINT.matcher(n);
            // A title-named folder that is a Ryujinx save falls through to the plain recursion
            // below, which finds it as Ryujinx.
            if (t.matches() && !ryujinx(f)) {
                String id = t.group(1).toUpperCase(Locale.ROOT);
                // a title folder holding only dated backup folders
                if (backups(f)) {
                    for (File child : list(f))
                        if (child.isDirectory() && !scan(child, depth + 2, id, out))
                            out.add(dated(child, id));
                    found = true;
                    continue;
                }
                // The account and device folders of one title merge into one Found, keyed by the
                // upper-case id.
                Found g = byTitle.get(id);
                if (g == null) {
                    g = new Found();
                    g.titleId = id;
                    g.format = format(d);
                    g.label = label(d, f);
                    byTitle.put(id, g);
                }
                // In sorted order, a later folder of the same kind replaces an earlier one.
                if (t.group(2) != null || deviceUser) g.device = f;
                else g.account = f;
                continue;
            }
            if (cp.matches()) {
                // Checkpoint keeps one folder per backup under the title
                String id = cp.group(1).toUpperCase(Locale.ROOT);
                for (File child : list(f))
                    if (child.isDirectory() && !scan(child, depth + 2, id, out)) {
                        Found g = dated(child, id);
                        g.format = "Checkpoint";
                        out.add(g);
                    }
                found = true;
                continue;
            }
            // a dated backup folder: a save itself unless it holds some
            if (DATED.matcher(n).matches()) {
                if (!scan(f, depth + 1, titleId, out)) out.add(dated(f, titleId));
                found = true;
                continue;
            }
            found |= scan(f, depth + 1, titleId, out);
        }
        for (Found g : byTitle.values()) {
            if (g.format.equals("DroidPlay")) {
                // The prefixes "saves/<name>" match the paths keep records, so DroidPlay trees
                // read like kept ones.
                g.xattrs = new File(d.getParentFile(), "xattrs.tsv");
                if (g.account != null) g.xattrsAccount = "saves/" + g.account.getName();
                if (g.device != null) g.xattrsDevice = "saves/" + g.device.getName();
            }
            out.add(g);
            found = true;
        }
        return found;
    }

    // A Ryujinx save folder: a "0" folder, next to nothing but "1",
    // "_", ExtraData0, ExtraData1 and .lock; either an ExtraData file
    // or a 16-digit hex name is needed.
    static boolean ryujinx(File d) {
        if (!new File(d, "0").isDirectory()) return false;
        boolean seen = false;
        for (File f : list(d)) {
            String n = f.getName();
            if (n.equals("ExtraData0") || n.equals("ExtraData1") || n.equals(".lock")) { seen = true; continue; }
            if (n.equals("0") || n.equals("1") || n.equals("_")) continue;
            // Any other entry rules the folder out. Junk names never get here, since list drops
            // them.
            return false;
        }
        return seen || HEX16.matcher(d.getName()).matches();
    }

    // Read the title id (little-endian at 0) and the save type (at
    // 0x20, 3 meaning device) from the ExtraData files.
    static Found ryujinxSave(File d) {
        Found g = new Found();
        g.format = "Ryujinx";
        g.label = d.getName();
        byte[] hdr = head(new File(d, "ExtraData0"), 0x40);
        // At least 0x21 bytes are needed to read offset 0x20. A missing or short ExtraData0 falls
        // back to ExtraData1.
        if (hdr == null || hdr.length < 0x21) hdr = head(new File(d, "ExtraData1"), 0x40);
        boolean device = false;
        if (hdr != null && hdr.length >= 0x21) {
            long tid = le64(hdr, 0);
            // A zero id leaves titleId null, and find then treats it as unknown and keeps it.
            if (tid != 0) g.titleId = String.format(Locale.ROOT, "%016X", tid);
            device = hdr[0x20] == 0x03;
        }
        if (device) g.device = new File(d, "0"); else g.account = new File(d, "0");
        return g;
    }

    // JKSV's meta file: "JKSV", then a little-endian title id at 5
    // and the save type at 0x25, 3 meaning device.
    static Found jksv(File user, File bin, String fallback) {
        Found g = new Found();
        g.format = "JKSV";
        g.label = user.getName();
        g.titleId = fallback;
        g.account = user;
        byte[] hdr = head(bin, 64);
        // 0x26 bytes reach offset 0x25. Without the magic, the fallback title id and an account
        // save stand.
        if (hdr != null && hdr.length >= 0x26 && hdr[0] == 'J' && hdr[1] == 'K' && hdr[2] == 'S' && hdr[3] == 'V') {
            long tid = le64(hdr, 5);
            if (tid != 0) g.titleId = String.format(Locale.ROOT, "%016X", tid);
            if (hdr[0x25] == 3) {
                g.device = user;
                g.account = null;
            }
        }
        return g;
    }

    // EdiZon's meta json: title id and user name.
    static Found edizon(File user, File meta, String fallback) {
        Found g = new Found();
        g.format = "EdiZon";
        g.account = user;
        g.titleId = fallback;
        String s = text(meta);
        // TITLE's pattern is nested inside a group here, so group 1 is the whole value, possibly
        // with "_device", and group 2 is the bare title id.
        Matcher m = Pattern.compile("\"title_id\"\\s*:\\s*\"(" + TITLE.pattern() + ")\"").matcher(s == null ? "" : s);
        if (m.find()) g.titleId = m.group(2).toUpperCase(Locale.ROOT);
        Matcher u = Pattern.compile("\"user_name\"\\s*:\\s*\"([^\"]*)\"").matcher(s == null ? "" : s);
        g.label = (u.find() ? u.group(1) + ", " : "") + user.getName();
        return g;
    }

    // a dated backup folder
    static Found dated(File dir, String tid) {
        Found g = new Found();
        g.account = dir;
        g.titleId = tid;
        g.label = dir.getName();
        // " @ " is JKSV's naming and "yyyyMMdd_HHmmss" EdiZon's;
        // anything else is taken for Checkpoint
        g.format = dir.getName().contains(" @ ") ? "JKSV"
            : dir.getName().matches("\\d{8}_\\d{6}") ? "EdiZon" : "Checkpoint";
        return g;
    }

    // true if the folder holds only dated backup folders, at least one
    static boolean backups(File d) {
        File[] kids = list(d);
        // An empty folder is not a backups folder, so it becomes a plain title tree.
        if (kids.length == 0) return false;
        for (File c : kids)
            if (!c.isDirectory() || !DATED.matcher(c.getName()).matches()) return false;
        return true;
    }

    static String format(File tree) {
        if (USER.matcher(tree.getName()).matches()) return "yuzu";
        if (tree.getName().equals("saves")) return "DroidPlay";
        return "title";
    }

    static String label(File tree, File titleDir) {
        if (USER.matcher(tree.getName()).matches())
            return tree.getName().matches("0{32}") ? "device save" : "user " + tree.getName();
        return titleDir.getName();
    }

    // A tree no tool's layout was found in, taken as a save folder.
    static Found bare(File tree, Set<String> accountFiles, Set<String> deviceFiles) {
        File[] kids = list(tree);
        if (kids.length == 0) return null;
        // go down through folders that hold only one folder
        File at = tree;
        // This descent is used only when no names are given or no folder matches.
        for (int i = 0; i < 8 && kids.length == 1 && kids[0].isDirectory(); i++) {
            at = kids[0];
            kids = list(at);
        }
        Found g = new Found();
        g.format = "folder";
        // with names to compare against, take the folder within six
        // levels that shares the most file names with our saves
        boolean intoDevice = false;
        if (!accountFiles.isEmpty() || !deviceFiles.isEmpty()) {
            File best = null;
            int bestHits = 0;
            // The search starts from tree, not from at, and covers tree and six levels below it.
            List<File> level = Collections.singletonList(tree);
            for (int i = 0; i <= 6 && !level.isEmpty(); i++) {
                List<File> next = new ArrayList<>();
                for (File f : level) {
                    int a = overlap(f, accountFiles);
                    int d = overlap(f, deviceFiles);
                    // The strict comparison lets the first, shallowest folder win ties. Since
                    // bestHits starts at 0, a folder with no hits is never chosen.
                    if (Math.max(a, d) > bestHits) {
                        bestHits = Math.max(a, d);
                        // Ties between account and device names go to account.
                        intoDevice = d > a;
                        best = f;
                    }
                    for (File c : list(f)) if (c.isDirectory()) next.add(c);
                }
                level = next;
            }
            if (best != null) {
                g.matched = true;
                at = best;
            }
        }
        g.label = (at == tree) ? "" : at.getName();
        if (intoDevice) g.device = at; else g.account = at;
        return g;
    }

    static int overlap(File dir, Set<String> wanted) {
        if (wanted.isEmpty()) return 0;
        int n = 0;
        for (File f : list(dir))
            if (wanted.contains(f.getName().toLowerCase(Locale.ROOT))) n++;
        return n;
    }

    static Set<String> names(File dir) {
        Set<String> out = new HashSet<>();
        for (File f : list(dir)) out.add(f.getName().toLowerCase(Locale.ROOT));
        return out;
    }

    // a few names, then "and N more"
    static String top(File dir, int max) {
        List<String> names = new ArrayList<>();
        for (File f : list(dir)) if (!meta(f.getName()))
            names.add(f.getName() + (f.isDirectory() ? "/" : ""));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size() && i < max; i++)
            sb.append(i > 0 ? ", " : "").append(names.get(i));
        // For example, 5 names with max 3 give "a, b, c and 2 more".
        if (names.size() > max) sb.append(String.format(Locale.ROOT, " and %d more", names.size() - max));
        return sb.toString();
    }

    // Copy the title's account and device trees to stamp, with their
    // attribute records and a README; false if there was nothing.
    static boolean keep(File folder, String titleId, File stamp,
                        String meta, Xattrs xa) throws IOException {
        StringBuilder records = new StringBuilder();
        boolean any = false;
        for (String tree : new String[] { titleId, titleId + "_device" }) {
            File src = new File(folder, "saves/" + tree);
            if (!hasFiles(src)) continue;
            // The rel "saves/<tree>" is what kept later uses as the xattrs prefix.
            copy(src, new File(stamp, "saves/" + tree), "saves/" + tree, records, xa, false);
            any = true;
        }
        // When both trees are empty, nothing is written to stamp.
        if (!any) return false;
        write(new File(stamp, "xattrs.tsv"), records.toString());
        write(new File(stamp, "README.txt"), meta);
        return true;
    }

    // Put the found trees in place: the account save under the title
    // id, the device save under <title id>_device (or under the title
    // id when there is no account save and no device folder yet).
    static void install(File root, String titleId, Found found, Xattrs xa) throws IOException {
        File saves = new File(root, "saves");
        if (!saves.isDirectory() && !saves.mkdirs())
            throw new IOException("can't make " + saves);
        // With no account save and no existing _device folder, the device save goes under the bare
        // title id.
        String device = (found.account == null
            && !new File(saves, titleId + "_device").isDirectory())
            ? titleId : titleId + "_device";
        if (found.account != null)
            put(saves, titleId, found.account, found.xattrs, found.xattrsAccount, xa);
        if (found.device != null)
            put(saves, device, found.device, found.xattrs, found.xattrsDevice, xa);
    }

    // The copy goes to <name>.importing, the old tree is moved aside
    // to <name>.swap, and the copy is renamed into place; on failure
    // the old tree is moved back.
    static void put(File saves, String name, File tree, File xattrs,
                    String prefix, Xattrs xa) throws IOException {
        File incoming = new File(saves, name + ".importing");
        File old = new File(saves, name + ".swap");
        // These clear leftovers of an interrupted earlier run, so the copy and the rename don't
        // meet stale folders.
        deleteTree(incoming);
        copy(tree, incoming, null, null, null, true);
        if (xa != null && xattrs != null && prefix != null && xattrs.isFile())
            xa.apply(incoming, prefix, xattrs);
        String[] stale = { ".work", ".new" };
        for (String s : stale) deleteTree(new File(saves, name + s));
        deleteTree(old);
        File target = new File(saves, name);
        // If the old tree can't be moved aside, the new copy is dropped and the old tree is left
        // untouched.
        if (target.exists() && !target.renameTo(old)) {
            deleteTree(incoming);
            throw new IOException("can't move " + target + " aside");
        }
        if (!incoming.renameTo(target)) {
            // This rename back can fail too, and its result is ignored. The original IOException
            // is thrown either way.
            old.renameTo(target);
            deleteTree(incoming);
            throw new IOException("can't move " + incoming + " into place");
        }
        deleteTree(old);
    }

    // The kept copies of a title's saves under parent, newest name
    // first, skipping the "restore" folder.
    static List<Found> kept(File parent, String titleId) {
        List<Found> out = new ArrayList<>();
        File[] all = parent.listFiles();
        if (all == null) return out;
        Arrays.sort(all, Collections.reverseOrder());
        for (File folder : all) {
            // Names sort newest first only if the folder names sort by time. This sort is by name,
            // not by date.
            if (!folder.isDirectory() || folder.getName().equals("restore")) continue;
            File main = new File(folder, "saves/" + titleId);
            File dev = new File(folder, "saves/" + titleId + "_device");
            if (!hasFiles(main) && !hasFiles(dev)) continue;
            Found g = new Found();
            g.format = "kept";
            g.label = folder.getName();
            g.titleId = titleId;
            g.xattrs = new File(folder, "xattrs.tsv");
            if (hasFiles(main)) { g.account = main; g.xattrsAccount = "saves/" + titleId; }
            if (hasFiles(dev)) { g.device = dev; g.xattrsDevice = "saves/" + titleId + "_device"; }
            // count adds to g's totals and never resets them. A missing tree adds nothing.
            count(main, g, false);
            count(dev, g, false);
            out.add(g);
        }
        return out;
    }

    // Write the title's two trees, their attribute records and a
    // README as a zip; returns the number of files written.
    static int export(File root, String titleId, OutputStream out, String meta, Xattrs xa) throws IOException {
        StringBuilder records = new StringBuilder();
        // An array, so the recursive zip calls can bump one counter. Folders and the two extra
        // entries are not counted.
        int[] files = {0};
        ZipOutputStream zos = new ZipOutputStream(out);
        for (String tree : new String[] { titleId, titleId + "_device" }) {
            File src = new File(root, "saves/" + tree);
            if (hasFiles(src)) zip(zos, src, "saves/" + tree, records, xa, files);
        }
        entry(zos, "xattrs.tsv", records.toString().getBytes(StandardCharsets.UTF_8));
        entry(zos, "README.txt", meta.getBytes(StandardCharsets.UTF_8));
        // finish, not close, so the caller's stream stays open.
        zos.finish();
        zos.flush();
        return files[0];
    }

    static void zip(ZipOutputStream zos, File f, String rel, StringBuilder records,
                    Xattrs xa, int[] files) throws IOException {
        if (xa != null) xa.read(f, rel, records);
        // A name ending in "/" marks a folder entry in the zip format.
        ZipEntry e = new ZipEntry(f.isDirectory() ? rel + "/" : rel);
        e.setTime(f.lastModified());
        zos.putNextEntry(e);
        if (f.isDirectory()) {
            zos.closeEntry();
            // Sorted for a fixed entry order. listFiles is used here, so junk files are included.
            for (File c : sorted(f.listFiles()))
                zip(zos, c, rel + "/" + c.getName(), records, xa, files);
            return;
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[0x10000];
            int k;
            while ((k = in.read(buf)) > 0) zos.write(buf, 0, k);
        }
        zos.closeEntry();
        files[0]++;
    }

    static void entry(ZipOutputStream zos, String name, byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    // What kind of archive a file's first bytes say it is: zip, RAR,
    // 7z or gzip, or null.
    static String kind(byte[] h) {
        if (h.length >= 4 && h[0] == 'P' && h[1] == 'K' && (h[2] == 3 || h[2] == 5)
            && (h[3] == 4 || h[3] == 6)) return "zip";
        if (h.length >= 6 && h[0] == 'R' && h[1] == 'a' && h[2] == 'r' && h[3] == '!') return "RAR";
        if (h.length >= 6 && (h[0] & 0xff) == 0x37 && (h[1] & 0xff) == 0x7a
            && (h[2] & 0xff) == 0xbc && (h[3] & 0xff) == 0xaf) return "7z";
        if (h.length >= 2 && (h[0] & 0xff) == 0x1f && (h[1] & 0xff) == 0x8b) return "gzip";
        return null;
    }

    // Unpack a zip into dest, at most limit bytes.  Names are read as
    // UTF-8 first; if that fails, dest is cleared and they are read as
    // IBM437 (or ISO-8859-1 where that is missing).
    static int unzip(File bundle, File dest, long limit) throws IOException {
        try (ZipFile zf = new ZipFile(bundle, StandardCharsets.UTF_8)) {
            return unzip(zf, dest, limit);
        } catch (IllegalArgumentException | ZipException e) {
            // An unsupported compression method won't decode in any charset, so it is reported at
            // once instead of retried.
            if (method(e) != null) throw new IOException(method(e));
            Charset cs;
            try {
                cs = Charset.forName("IBM437");
            } catch (IllegalArgumentException e2) {
                cs = StandardCharsets.ISO_8859_1;
            }
            // The UTF-8 pass may have written files before failing, so dest is emptied before the
            // second pass.
            deleteTree(dest);
            try (ZipFile zf = new ZipFile(bundle, cs)) {
                return unzip(zf, dest, limit);
            } catch (ZipException e2) {
                throw method(e2) != null ? new IOException(method(e2)) : e2;
            }
        }
    }

    // the unsupported compression method an exception names, if any
    static String method(Exception bad) {
        // String.valueOf turns a null message into "null", which doesn't match.
        Matcher m = Pattern.compile("compression method:? *(\\d+)").matcher(String.valueOf(bad.getMessage()));
        return m.find() ? "method " + m.group(1) : null;
    }

    // Only stored and deflated entries are taken; junk entries are
    // skipped and entries leading outside dest are refused.
    static int unzip(ZipFile zf, File dest, long limit) throws IOException {
        // The trailing separator stops a sibling such as "dest2" from passing as inside "dest".
        String root = dest.getCanonicalPath() + File.separator;
        List<ZipEntry> entries = new ArrayList<>();
        Enumeration<? extends ZipEntry> en = zf.entries();
        long declared = 0;
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            // All entries are checked before anything is written, so an unsupported method leaves
            // dest untouched.
            entries.add(e);
            if (e.getMethod() != ZipEntry.STORED && e.getMethod() != ZipEntry.DEFLATED)
                throw new IOException("method " + e.getMethod() + " of " + e.getName());
            // A size of -1 means unknown and is not counted. So this is only a first check, and
            // the real limit is enforced while writing.
            if (e.getSize() > 0) declared += e.getSize();
        }
        if (declared > limit)
            throw new IOException(String.format(Locale.ROOT, "too big: %d bytes unpacked", declared));
        byte[] buf = new byte[0x10000];
        long written = 0;
        int n = 0;
        for (ZipEntry e : entries) {
            String rel = e.getName().replace('\\', '/');
            // Junk is skipped before the path check, so a junk entry never fails the import.
            if (junkPath(rel)) continue;
            File out = new File(dest, rel);
            String path = out.getCanonicalPath();
            // The second test admits an entry that resolves to dest itself, such as "./".
            if (!path.startsWith(root) && !(path + File.separator).equals(root))
                throw new IOException("a file outside the folder: " + e.getName());
            if (e.isDirectory()) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            try (InputStream in = zf.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                int k;
                while ((k = in.read(buf)) > 0) {
                    os.write(buf, 0, k);
                    written += k;
                    // written covers all entries together, so limit caps the whole archive, not
                    // each file.
                    if (written > limit)
                        throw new IOException("too big: more than " + limit + " bytes unpacked");
                }
            }
            // Entries without a time keep the time of extraction.
            if (e.getTime() > 0) out.setLastModified(e.getTime());
            n++;
        }
        // Only files are counted, not folders.
        return n;
    }

    // files desktop systems leave behind
    static boolean junk(String n) {
        return n.equals(".DS_Store") || n.equals("Thumbs.db") || n.equals("desktop.ini")
            || n.equals("__MACOSX") || n.startsWith("._");
    }

    // true if any part of a "/"-separated path is junk
    static boolean junkPath(String rel) {
        for (String seg : rel.split("/"))
            if (junk(seg)) return true;
        return false;
    }

    static boolean meta(String n) {
        return n.equals(JKSV_META) || n.equals(EDIZON_META);
    }

    // a folder's entries without junk, sorted
    static File[] list(File d) {
        File[] all = d.listFiles();
        if (all == null) return new File[0];
        List<File> out = new ArrayList<>();
        for (File f : all) if (!junk(f.getName())) out.add(f);
        // Never null, with junk removed, in File's natural order.
        return sorted(out.toArray(new File[0]));
    }

    static File[] sorted(File[] all) {
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    // Copy a tree, recording attributes of everything in it when
    // given records.  skipTools leaves out the tools' meta files at
    // the top.
    static void copy(File src, File dst, String rel, StringBuilder records,
                     Xattrs xa, boolean skipTools) throws IOException {
        if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("can't make " + dst);
        if (xa != null && records != null)
            xa.read(src, rel, records);
        for (File s : list(src)) {
            if (skipTools && meta(s.getName())) continue;
            File d = new File(dst, s.getName());
            // With rel null, no paths are recorded.
            String r = (rel == null) ? null : rel + "/" + s.getName();
            if (s.isDirectory()) copy(s, d, r, records, xa, false);
            else {
                try (InputStream in = new FileInputStream(s);
                     FileOutputStream fos = new FileOutputStream(d)) {
                    byte[] buf = new byte[0x10000];
                    int k;
                    while ((k = in.read(buf)) > 0) fos.write(buf, 0, k);
                    // Each file is synced before the rename in put, so the renamed tree's data is
                    // on disk.
                    fos.getFD().sync();
                }
                // The time is set after the stream closes, so the write doesn't bump it.
                d.setLastModified(s.lastModified());
                if (xa != null && records != null) xa.read(s, r, records);
            }
        }
    }

    static void count(File d, Found g, boolean skipTools) {
        if (d == null) return;
        for (File f : list(d)) {
            if (skipTools && meta(f.getName())) continue;
            if (f.isDirectory()) count(f, g, false);
            else {
                g.files++;
                g.bytes += f.length();
                g.newest = Math.max(g.newest, f.lastModified());
            }
        }
    }

    static boolean hasFiles(File dir) {
        // A plain file counts as having files. A tree of empty folders doesn't, and an unreadable
        // one gives false. Junk files count.
        if (dir.isFile()) return true;
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File c : files) if (hasFiles(c)) return true;
        return false;
    }

    static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) deleteTree(f);
        // Failures are ignored, and a missing path is a no-op.
        dir.delete();
    }

    // up to n bytes from the start of a file, null if it can't be read
    static byte[] head(File f, int n) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[n];
            int got = 0, k;
            while (got < n && (k = in.read(b, got, n - got)) > 0) got += k;
            // A short or empty file gives a shorter or empty array, not null. Callers check the
            // length.
            return Arrays.copyOf(b, got);
        } catch (IOException e) {
            return null;
        }
    }

    static String text(File f) {
        // Only the first 64 KiB are read. Invalid UTF-8 becomes replacement characters.
        byte[] b = head(f, 0x10000);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static long le64(byte[] d, int o) {
        long v = 0;
        // The first byte is the lowest. For example, 00 00 01 00 00 00 00 01 gives
        // 0x0100000000010000.
        for (int i = 7; i >= 0; i--) v = (v << 8) | (d[o + i] & 0xff);
        return v;
    }

    static void write(File f, String text) throws IOException {
        // The mkdirs result is ignored. Any failure shows up as the open failing.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Reads files' attributes into records and applies them back.
    interface Xattrs {
        void read(File f, String rel, StringBuilder out);
        void apply(File dst, String rel, File records);
    }
}
