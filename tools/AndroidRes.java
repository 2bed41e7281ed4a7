// Build step (run by exec-maven-plugin in generate-sources, Java 17 single-file program):
//  1. unpacks the AARs that maven-dependency-plugin copied to OUT/aars/<scope>/: classes.jar and
//     libs/*.jar into OUT/classes (test scope: OUT/test-classes), res/ rewritten for aapt v1;
//  2. builds a tiny extra "android" package with the API 31+ names the libraries use (lStar, the
//     system_* colours) at their API 35 ids, read from android-all's android.R;
//  3. packages src/main/res (first) and the library res with Debian's aapt against it and
//     framework-res.apk into OUT/android/resources.ap_;
//  4. checks the hand-written R.java against aapt's R.txt, writes each library's R class from its
//     R.txt with the final ids, and writes com/android/tools/test_config.properties for Robolectric.
// Arguments: base=<project dir> out=<build dir> androidAll=<jar> framework=<framework-res.apk>
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android resources and library classes for a plain Java build and for Robolectric tests,
 * with two levels of skipping on repeat runs. main first sets the static paths that every other
 * method reads, so no helper works before main has run. A stamp of the AAR list decides whether to
 * re-unpack the AARs and rebuild the extra package, and a second check decides whether to rerun
 * aapt and regenerate the library R classes. Checking the hand-written R.java against R.txt and
 * writing the Robolectric config happen on every run.
 */
public class AndroidRes {
    /**
     * Fills the manifest placeholders, is skipped when writing library R classes, locates the
     * hand-written R.java and is written as android_custom_package.
     */
    static final String APP_PACKAGE = "com.zalsanix.rec";
    /**
     * Set once in main; every other method resolves its files against these.
     */
    static Path base, out, work, classes, testClasses;

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        // Each argument is split at its first '=', so a value may itself contain '='; every
        // argument must contain one.
        for (String s : args) a.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        base = Paths.get(a.get("base"));
        out = Paths.get(a.get("out"));
        work = out.resolve("android");
        classes = out.resolve("classes");
        testClasses = out.resolve("test-classes");
        Path framework = Paths.get(a.get("framework"));
        Path appRes = base.resolve("src/main/res");
        Path manifestSrc = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(framework)) fail("missing " + framework + " (apt-get install android-framework-res)");
        if (!Files.isDirectory(appRes) || !Files.exists(manifestSrc)) fail("missing src/main/res or src/main/AndroidManifest.xml");
        Files.createDirectories(work);

        List<Path> aars = listAars();
        // One line per AAR, its scope folder and file name, in listAars' sorted order, e.g.
        // "compile/a.aar\ntest/b.aar"; adding, removing or renaming an AAR changes it.
        String stamp = aars.stream().map(p -> p.getParent().getFileName() + "/" + p.getFileName()).collect(Collectors.joining("\n"));
        Path stampFile = work.resolve("aars.stamp");
        // The stamp is only written after unpacking and the extra package succeed, and fail exits
        // before that, so a failed run is redone next time.
        boolean fresh = !(Files.exists(stampFile) && Files.readString(stampFile).equals(stamp));
        if (fresh) {
            // Removes the unpacked res of AARs that are no longer present, so aapt never sees
            // them; the class folders are not cleared here.
            deleteTree(work.resolve("libs"));
            unpackAars(aars);
            buildAndroidExtra(Paths.get(a.get("androidAll")));
            Files.writeString(stampFile, stamp);
        }

        // The manifest as Robolectric and aapt read it: Gradle-style placeholders filled in.
        String manifest = Files.readString(manifestSrc)
                .replace("${applicationId}", APP_PACKAGE).replace("${packageName}", APP_PACKAGE);
        Path merged = work.resolve("AndroidManifest.xml");
        Path apk = work.resolve("resources.ap_");
        Path rTxt = work.resolve("R.txt");
        // Only the app's res timestamps and the filled-in manifest text are compared; library res
        // only changes when fresh is true, which also forces a repackage.
        boolean changed = fresh || !Files.exists(apk) || !Files.exists(merged) || !Files.readString(merged).equals(manifest)
                || newestIn(appRes) > Files.getLastModifiedTime(apk).toMillis();
        if (changed) {
            Files.writeString(merged, manifest);
            // The app's res is the first -S, ahead of the libraries in sorted order, so its
            // resources take precedence.
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                    "-M", merged.toString(), "-S", appRes.toString()));
            for (Path lib : libDirs()) {
                if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            }
            Path aaptR = work.resolve("aapt-r");
            deleteTree(aaptR);
            Files.createDirectories(aaptR);
            // Deleting the old apk first means a failed aapt run leaves none, and the next run
            // sees the apk missing and packages again.
            Files.deleteIfExists(apk);
            // --output-text-symbols writes R.txt into work, the file readRTxt reads next.
            cmd.addAll(List.of("-I", work.resolve("android-extra.apk").toString(), "-I", framework.toString(),
                    "-F", apk.toString(), "-J", aaptR.toString(), "--output-text-symbols", work.toString()));
            run(cmd, work.resolve("aapt.log"));
            deleteTree(aaptR); // the app's R.java is hand-written; aapt's is only checked against
            Map<String, String> finalIds = readRTxt(rTxt);
            writeLibraryRs(finalIds);
        }
        // Runs even when nothing was repackaged, so an edit to R.java alone is still checked
        // against the last R.txt.
        checkAppR(readRTxt(rTxt));

        // Written under test-classes so the file is on the test classpath at
        // com/android/tools/test_config.properties.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        System.out.println("[android-res] " + (changed ? "packaged " : "up to date ") + apk);
    }

    // ---- AARs ---------------------------------------------------------------------------------

    static List<Path> listAars() throws IOException {
        // Walks the scope folders recursively and sorts by full path, which fixes both the stamp
        // and the order in which AARs are unpacked.
        Path dir = out.resolve("aars");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * One folder per unpacked AAR, sorted by name; this order gives the -S order after the app's
     * res and decides which library wins a package name in writeLibraryRs.
     */
    static List<Path> libDirs() throws IOException {
        Path dir = work.resolve("libs");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void unpackAars(List<Path> aars) throws IOException {
        // material's <macro> values, inlined wherever @macro/NAME is used
        Map<String, String> macros = new HashMap<>();
        for (Path aar : aars) {
            // The scope folder "test" sends jars to test-classes and skips res, R.txt and
            // manifest, so test AARs never reach aapt.
            boolean test = aar.getParent().getFileName().toString().equals("test");
            Path target = test ? testClasses : classes;
            Files.createDirectories(target);
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path lib = work.resolve("libs").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(zip.getInputStream(e), target);
                    } else if (!test && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path p = lib.resolve(n);
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            // Collected per AAR, but no file is rewritten until every AAR is unpacked, so a @macro
            // in one library can resolve to a macro defined in another; for a duplicate name the
            // later AAR's value wins.
            collectMacros(lib.resolve("res"), macros);
        }
        for (Path lib : libDirs()) rewriteRes(lib.resolve("res"), macros);
    }

    static void unzip(InputStream jar, Path target) throws IOException {
        try (ZipInputStream z = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // META-INF/*.kotlin_module stays: Kotlin finds top-level functions (isVisible) through it
                String n = e.getName();
                // The jar manifest and signature files are skipped; all other META-INF entries are
                // copied.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                Path p = target.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves target, e.g. "../x.class", is skipped.
                if (!p.startsWith(target)) continue;
                Files.createDirectories(p.getParent());
                // Copies only the current entry's bytes; a class already written by an earlier jar
                // is overwritten, so later AARs in sorted order win.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * DOTALL lets a macro body span lines, and the lazy body stops at the first </macro>.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : valuesFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static List<Path> valuesFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            // Any folder whose name starts with "values" counts, qualifiers included, e.g.
            // values-night or values-v21.
            return s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
    }

    /** The aapt2-only syntax of library res, in the form aapt v1 accepts. */
    static void rewriteRes(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String t = Files.readString(f), o = t;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // Macro definitions are dropped here, after collectMacros has already read them.
                t = MACRO.matcher(t).replaceAll("");
                // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>.
                t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Drops format from attr tags that name an android: attribute, e.g. <attr
                // name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                Matcher am = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>").matcher(t);
                StringBuilder ab = new StringBuilder();
                while (am.find()) am.appendReplacement(ab, Matcher.quoteReplacement(am.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                am.appendTail(ab);
                t = ab.toString();
                // A dimen whose text ends in %, e.g. <dimen name="r">50%</dimen>, becomes <item
                // type="dimen" name="r">50%</item>.
                t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            } else if (f.getParent().getFileName().toString().startsWith("layout")) {
                // Every @id/ reference in a layout becomes @+id/, so aapt creates the id even if
                // no values file declares it.
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Macros are inlined in any XML file, not only values files; an unknown name stops the
            // build.
            if (t.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    if (v == null) fail("unknown @macro/" + m.group(1) + " in " + f);
                    m.appendReplacement(sb, Matcher.quoteReplacement(v));
                }
                m.appendTail(sb);
                t = sb.toString();
            }
            // Unchanged files are not rewritten, so their timestamps stay as unpacked.
            if (!t.equals(o)) Files.writeString(f, t);
        }
    }

    // ---- the extra "android" package ----------------------------------------------------------

    /** lStar and the system_* colours (API 31+) at their API 35 ids, which framework-res (API 29) lacks. */
    static void buildAndroidExtra(Path androidAll) throws Exception {
        Path dir = work.resolve("android-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        // A null parent makes android.R load only from the android-all jar, not from this tool's
        // own classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            int lStar = cl.loadClass("android.R$attr").getField("lStar").getInt(null);
            values.append("  <attr name=\"lStar\" format=\"float\"/>\n");
            // public.xml pins each name to the id read from android.R, formatted as eight hex
            // digits.
            pub.append(String.format("  <public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n", lStar));
            java.lang.reflect.Field[] colors = cl.loadClass("android.R$color").getFields();
            // Sorted by name because getFields returns fields in no set order, which keeps the
            // generated files the same between runs.
            Arrays.sort(colors, Comparator.comparing(java.lang.reflect.Field::getName));
            for (java.lang.reflect.Field c : colors) {
                if (!c.getName().startsWith("system_")) continue;
                // Each system_ colour gets #ff000000; its id comes from public.xml.
                values.append("  <color name=\"").append(c.getName()).append("\">#ff000000</color>\n");
                pub.append(String.format("  <public type=\"color\" name=\"%s\" id=\"0x%08x\"/>\n", c.getName(), c.getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // Built with -x as an extending package, and it has to exist before main's package step
        // names it with -I.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", work.resolve("android-extra.apk").toString()),
                work.resolve("aapt-android-extra.log"));
    }

    // ---- R classes ----------------------------------------------------------------------------

    static final Pattern R_LINE = Pattern.compile("^(int(?:\\[\\])?) (\\w+) (\\w+) (.*)$");

    /** "type name" -> "javaType value" */
    static Map<String, String> readRTxt(Path f) throws IOException {
        // Keeps R.txt order for the generated fields; a repeated "type name" keeps the last value.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            Matcher x = R_LINE.matcher(line.trim());
            // "int id button 0x7f080001" is stored as key "id button", value "int 0x7f080001".
            if (x.matches()) m.put(x.group(2) + " " + x.group(3), x.group(1) + " " + x.group(4));
        }
        return m;
    }

    static void writeLibraryRs(Map<String, String> finalIds) throws IOException {
        Path gen = out.resolve("generated-sources/r");
        // Cleared first so packages of libraries that are gone leave no R.java behind.
        deleteTree(gen);
        Set<String> done = new HashSet<>();
        int missing = 0;
        for (Path lib : libDirs()) {
            Path rTxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(man)) continue;
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            if (!pm.find()) continue;
            String pkg = pm.group(1);
            // The app's package is left to the hand-written R.java, and the first library in
            // sorted order to claim a package writes its R.
            if (pkg.equals(APP_PACKAGE) || !done.add(pkg)) continue;
            // TreeMap sorts the nested classes by type name.
            Map<String, List<String>> byType = new TreeMap<>();
            for (String key : readRTxt(rTxt).keySet()) {
                String v = finalIds.get(key);
                // A name from the library's R.txt that is not in the packaged R.txt is counted and
                // left out.
                if (v == null) { missing++; continue; }
                String[] tn = key.split(" ");
                // A limit of 2 keeps an array value whole: "int[] { 0x1, 0x2 }" splits into
                // "int[]" and "{ 0x1, 0x2 }".
                String[] jv = v.split(" ", 2);
                byType.computeIfAbsent(tn[0], k -> new ArrayList<>())
                        .add("    public static final " + jv[0] + " " + tn[1] + " = " + jv[1] + ";");
            }
            // No R.java is written for a library when none of its names were packaged.
            if (byType.isEmpty()) continue;
            StringBuilder sb = new StringBuilder("// Generated by tools/AndroidRes.java from R.txt of " + lib.getFileName() + "\n");
            sb.append("package ").append(pkg).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> e : byType.entrySet()) {
                sb.append("  public static final class ").append(e.getKey()).append(" {\n");
                for (String l : e.getValue()) sb.append(l).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
        if (missing > 0) System.out.println("[android-res] " + missing + " library R.txt names not in the packaged resources (left out)");
    }

    /** The hand-written R.java must name every resource at the id aapt gave it (public.xml). */
    static void checkAppR(Map<String, String> finalIds) throws IOException {
        Path rJava = base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java");
        String type = null;
        List<String> bad = new ArrayList<>();
        Pattern cls = Pattern.compile("class (\\w+)\\s*\\{");
        // Works line by line: a class line sets the current type, and only single-line int fields
        // are checked; int[] fields do not match.
        Pattern field = Pattern.compile("static (?:final )?int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null) {
                // Hex or decimal, e.g. 0x7f010000 parses to 2130771968.
                long want = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
                String got = finalIds.get(type + " " + f.group(1));
                if (got == null) bad.add(type + "/" + f.group(1) + ": not among the packaged resources");
                else if (Long.decode(got.split(" ")[1]) != want)
                    bad.add(String.format("%s/%s: R.java 0x%08x, aapt %s (public.xml?)", type, f.group(1), want, got.split(" ")[1]));
            }
        }
        // Every mismatch is gathered before failing, so one run reports them all.
        if (!bad.isEmpty()) fail("R.java disagrees with aapt's R.txt:\n  " + String.join("\n  ", bad));
    }

    // ---- helpers ------------------------------------------------------------------------------

    static void run(List<String> cmd, Path log) throws Exception {
        // stdout and stderr both go to the log file.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        int rc = p.waitFor();
        if (rc != 0) {
            List<String> lines = Files.readAllLines(log).stream()
                    .filter(l -> !l.contains("ResTable_typeSpec entry count inconsistent") && !l.contains("is beyond type entryCount")).collect(Collectors.toList());
            System.err.println(String.join("\n", lines.subList(Math.max(0, lines.size() - 60), lines.size())));
            fail(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + "), full output in " + log);
        }
    }

    static long newestIn(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Takes the newest time of dir and of every file and folder under it, so adding or
            // removing a file also raises it through the folder's time.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent folders.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void fail(String msg) {
        System.err.println("[android-res] ERROR: " + msg);
        // Exits with status 1, so nothing after a fail call runs and no stamp, R classes or config
        // are written.
        System.exit(1);
    }
}
