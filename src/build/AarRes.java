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
 * Build helper, run by the pom (maven-antrun-plugin, <java sourcefile=...>) in generate-sources.
 * Compiles the app's res together with every unpacked AAR's res using Debian's aapt (v1),
 * producing R.java for the app package and each library package, and a binary resources .ap_
 * that Robolectric loads (binary resources mode), plus com/android/tools/test_config.properties.
 *
 * Options (key=value):
 *   aars=DIR            folder of .aar files (maven-dependency-plugin copy-dependencies, includeTypes=aar);
 *                       each is unzipped to out/aar/NAME/
 *   out=DIR             work folder (res-fixed/, framework-ext/, resources.ap_)
 *   gen=DIR             where R.java files go
 *   manifest=FILE       app AndroidManifest.xml
 *   res=DIR             app res folder
 *   assets=DIR          app assets folder (optional, only if it exists)
 *   framework=APK       Debian's framework-res.apk (API 29)
 *   androidAll=JAR      org.robolectric:android-all jar; its android.R$* constants give the ids of
 *                       framework resources newer than API 29 (android:lStar, @android:color/system_*)
 *   order=a,b,c         artifactId prefixes of AARs whose res take precedence (consumers first)
 *   testConfig=FILE     where to write test_config.properties
 *   classesTo=DIR       unzip every AAR's classes.jar and libs/*.jar here (main output dir)
 *   testAars=DIR        folder of test-only .aar files (e.g. androidx.test:monitor from Robolectric)
 *   testClassesTo=DIR   where their classes.jar is unzipped (test output dir)
 *   minSdk=N            (default 26)
 *   noCompress=a,b      asset/raw file extensions stored uncompressed (aapt -0), e.g. tflite, so
 *                       AssetManager.openFd() works on them
 *
 * aapt2-only syntax found in AAR res is rewritten to the aapt v1 form with the same meaning:
 *  1. <id name="x"/>                      -> <item type="id" name="x"/>
 *  2. <macro name="m">v</macro>           -> removed; every @macro/m is replaced by v
 *  3. <attr name="android:x" format=".."/> (in declare-styleable) -> format dropped
 *  4. "@id/x" in layout/menu/xml... files -> "@+id/x" (aapt v1 has no forward references)
 *  5. <dimen name="x">30%</dimen>         -> <item type="dimen" name="x" format="fraction">30%</item>
 */
public class AarRes {
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>\\s*");
    static final Pattern ANDROID_ATTR_FMT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"");
    static final Pattern ANDROID_ATTR_FMT2 = Pattern.compile("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID_REF = Pattern.compile("\"@id/");
    static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] argv) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String s : argv) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
        Path out = Paths.get(o.get("out")), gen = Paths.get(o.get("gen"));
        Path manifest = Paths.get(o.get("manifest")), appRes = Paths.get(o.get("res"));
        String framework = o.get("framework");
        List<String> order = o.containsKey("order") ? Arrays.asList(o.get("order").split(",")) : List.of();
        String minSdk = o.getOrDefault("minSdk", "26");
        if (!Files.isRegularFile(Paths.get(framework)) || !Files.isExecutable(Paths.get("/usr/bin/aapt")))
            throw new IllegalStateException("Debian's aapt is needed: apt-get install aapt android-framework-res (missing " + framework + " or /usr/bin/aapt)");

        List<Path> libs = unzipAars(Paths.get(o.get("aars")), out.resolve("aar"));
        libs.sort(Comparator.comparingInt(p -> {
            int i = indexOfPrefix(order, p.getFileName().toString());
            return i < 0 ? order.size() : i;
        }));

        deleteTree(gen); deleteTree(out.resolve("res-fixed"));
        Files.createDirectories(gen);

        if (o.containsKey("classesTo")) unzipClasses(libs, Paths.get(o.get("classesTo")));
        if (o.containsKey("testAars"))
            unzipClasses(unzipAars(Paths.get(o.get("testAars")), out.resolve("test-aar")), Paths.get(o.get("testClassesTo")));

        List<String> includes = new ArrayList<>(List.of(framework));
        if (o.containsKey("androidAll")) includes.add(frameworkExt(framework, Paths.get(o.get("androidAll")), out.resolve("framework-ext")).toString());

        // aapt v1 knows the flag values of android:foregroundServiceType only up to API 29, so the copy of
        // the manifest it reads leaves out the newer ones (specialUse); Robolectric reads the manifest itself
        Path aaptManifest = out.resolve("AndroidManifest.xml");
        Files.createDirectories(out);
        Files.writeString(aaptManifest, Files.readString(manifest).replaceAll("\\s*android:foregroundServiceType=\"specialUse\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--min-sdk-version", minSdk, "-M", aaptManifest.toString()));
        for (String inc : includes) { cmd.add("-I"); cmd.add(inc); }
        Path appFixed = out.resolve("res-fixed").resolve("app").resolve("res");
        fixRes(appRes, appFixed);
        cmd.add("-S"); cmd.add(appFixed.toString());
        String appPkg = pkgOf(manifest);
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path dst = out.resolve("res-fixed").resolve(lib.getFileName()).resolve("res");
            if (fixRes(res, dst) > 0) { cmd.add("-S"); cmd.add(dst.toString()); }
        }
        if (o.containsKey("assets") && Files.isDirectory(Paths.get(o.get("assets")))) { cmd.add("-A"); cmd.add(o.get("assets")); }
        if (o.containsKey("noCompress")) for (String ext : o.get("noCompress").split(",")) { cmd.add("-0"); cmd.add(ext); }
        Path apk = out.resolve("resources.ap_");
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        run(cmd);
        writeRClasses(gen, appPkg, libs);

        if (o.containsKey("testConfig")) {
            Path tc = Paths.get(o.get("testConfig"));
            Files.createDirectories(tc.getParent());
            Properties p = new Properties();
            p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
            p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
            p.setProperty("android_custom_package", appPkg);
            try (Writer w = Files.newBufferedWriter(tc)) { p.store(w, "written by src/build/AarRes.java"); }
        }
    }

    static final Pattern R_CLASS = Pattern.compile("^\\s*public static final class (\\w+) \\{");
    static final Pattern R_INT = Pattern.compile("^\\s*public static final int (\\w+)\\s*=\\s*([^;]+);");
    static final Pattern R_ARRAY = Pattern.compile("^\\s*public static final int\\[\\] (\\w+) = \\{");

    /**
     * Rewrites aapt's R.java for the app package without its javadoc, and writes an R class for every
     * library package holding only the symbols listed in that AAR's R.txt (as the Android Gradle plugin
     * does), with the app's final values. (aapt --extra-packages would copy the whole app R into each of
     * the ~45 packages: 100 MB of source and ~35 s more of kotlinc + javac.)
     */
    static void writeRClasses(Path gen, String appPkg, List<Path> libs) throws IOException {
        Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        Map<String, LinkedHashMap<String, String>> r = new LinkedHashMap<>();
        String cls = null;
        boolean comment = false;
        StringBuilder array = null;
        String arrayName = null;
        for (String line : Files.readAllLines(appR)) {
            String t = line.trim();
            if (comment) { if (t.endsWith("*/")) comment = false; continue; }
            if (t.startsWith("/*")) { comment = !t.endsWith("*/"); continue; }
            if (array != null) {
                array.append(' ').append(t);
                if (t.endsWith("};")) { r.get(cls).put(arrayName, "public static final int[] " + arrayName + " = " + array.toString().trim()); array = null; }
                continue;
            }
            Matcher m;
            if ((m = R_CLASS.matcher(line)).find()) { cls = m.group(1); r.put(cls, new LinkedHashMap<>()); continue; }
            if ((m = R_INT.matcher(line)).find()) { r.get(cls).put(m.group(1), "public static final int " + m.group(1) + "=" + m.group(2) + ";"); continue; }
            if ((m = R_ARRAY.matcher(line)).find()) {
                arrayName = m.group(1);
                String rest = line.substring(m.end());
                array = new StringBuilder("{").append(rest);
                if (rest.trim().endsWith("};")) { r.get(cls).put(arrayName, "public static final int[] " + arrayName + " = " + array.toString().trim()); array = null; }
            }
        }
        writeR(appR, appPkg, r, null);
        Map<String, Set<String>> wanted = new TreeMap<>();      // package -> "cls name"
        for (Path lib : libs) {
            Path mf = lib.resolve("AndroidManifest.xml"), rt = lib.resolve("R.txt");
            if (!Files.exists(mf) || !Files.exists(rt)) continue;
            String pkg = pkgOf(mf);
            if (pkg == null || pkg.equals(appPkg)) continue;
            Set<String> w = wanted.computeIfAbsent(pkg, k -> new HashSet<>());
            for (String l : Files.readAllLines(rt)) {
                String[] f = l.trim().split("\\s+");
                if (f.length >= 3) w.add(f[1] + " " + f[2]);
            }
        }
        int missing = 0;
        for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
            for (String k : e.getValue()) { String[] cn = k.split(" "); if (!r.containsKey(cn[0]) || !r.get(cn[0]).containsKey(cn[1])) missing++; }
            writeR(gen.resolve(e.getKey().replace('.', '/')).resolve("R.java"), e.getKey(), r, e.getValue());
        }
        System.out.println("[aar-res] R classes: " + appPkg + " + " + wanted.size() + " library packages"
                + (missing > 0 ? " (" + missing + " R.txt symbols not in the merged resources, left out)" : ""));
    }

    static void writeR(Path file, String pkg, Map<String, LinkedHashMap<String, String>> r, Set<String> only) throws IOException {
        StringBuilder sb = new StringBuilder("/* Generated by src/build/AarRes.java from aapt output. */\npackage ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, LinkedHashMap<String, String>> c : r.entrySet()) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> f : c.getValue().entrySet())
                if (only == null || only.contains(c.getKey() + " " + f.getKey())) body.append("        ").append(f.getValue()).append('\n');
            if (body.length() > 0 || only == null)
                sb.append("    public static final class ").append(c.getKey()).append(" {\n").append(body).append("    }\n");
        }
        sb.append("}\n");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    static String pkgOf(Path manifest) throws IOException {
        Matcher m = PKG.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static int indexOfPrefix(List<String> order, String name) {
        for (int i = 0; i < order.size(); i++) if (name.startsWith(order.get(i) + "-")) return i;
        return -1;
    }

    static void run(List<String> cmd) throws Exception {
        System.out.println("[aar-res] " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        int hidden = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String s; (s = r.readLine()) != null; ) {
                // libandroidfw warns on every lookup because framework-res.apk and framework-ext.apk
                // (both package 0x01) have different entry counts per type; lookups still work.
                if (s.contains("entry count inconsistent") || s.contains("is beyond type entryCount") || s.contains("is larger than entry count")
                        || s.startsWith("warning: Package not found for resource #0101")) { hidden++; continue; }
                System.out.println(s);
            }
        }
        if (hidden > 0) System.out.println("[aar-res] (" + hidden + " libandroidfw warnings about the two 'android' packages hidden)");
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("command failed (" + rc + "): " + cmd.get(0) + " " + cmd.get(1));
    }

    /** Unzips every DIR/*.aar into to/NAME/ (NAME = file name without .aar); returns those folders, sorted. */
    static List<Path> unzipAars(Path dir, Path to) throws IOException {
        deleteTree(to);
        List<Path> res = new ArrayList<>();
        if (!Files.isDirectory(dir)) return res;
        List<Path> aars;
        try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            Path d = to.resolve(name.substring(0, name.length() - 4));
            unzip(aar, d, e -> true);
            res.add(d);
        }
        return res;
    }

    static void unzip(Path zip, Path dir, java.util.function.Predicate<String> want) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || !want.test(e.getName())) continue;
                Path t = dir.resolve(e.getName()).normalize();
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unzips classes.jar and libs/*.jar of every AAR into dir. */
    static void unzipClasses(List<Path> libs, Path dir) throws IOException {
        for (Path lib : libs) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
            if (Files.isDirectory(lib.resolve("libs"))) try (Stream<Path> s = Files.list(lib.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            // keep META-INF/*.kotlin_module (kotlinc needs them to see top-level functions), drop signatures/manifest
            for (Path jar : jars) unzip(jar, dir, n -> !n.equals("META-INF/MANIFEST.MF") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
        }
    }

    /**
     * Builds a small resource package named "android" (package id 0x01, aapt -x) that declares the
     * public framework resources of the android-all jar (API 35) that Debian's API-29 framework-res.apk
     * lacks, each with its real id (read from android.R$type constants). aapt then accepts it as a
     * second -I, so library res that uses android:lStar or @android:color/system_* compiles, and the
     * ids written into resources.ap_ are the ones the SDK-35 framework in Robolectric really has.
     * Only value-like types are declared; attr formats are unknown, so new attrs accept any value.
     */
    static Path frameworkExt(String framework, Path androidAll, Path dir) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        Set<Integer> ids = new HashSet<>();          // public ids of framework-res.apk
        Set<String> names = new HashSet<>();         // public type/name of framework-res.apk
        Map<String, Integer> typeIds = new HashMap<>(); // type name -> type byte in framework-res.apk
        Pattern line = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:([a-z]+)/([^:]+): flags=0x([0-9a-f]{8})");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String s; (s = r.readLine()) != null; ) {
                Matcher m = line.matcher(s);
                if (!m.find()) continue;
                int id = Integer.parseUnsignedInt(m.group(1), 16);
                typeIds.putIfAbsent(m.group(2), (id >> 16) & 0xff);
                if ((Integer.parseUnsignedInt(m.group(4), 16) & 0x40000000) == 0) continue;
                ids.add(id); names.add(m.group(2) + "/" + m.group(3).replace('.', '_'));
            }
        }
        p.waitFor();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int n = 0;
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "integer", "bool", "string", "drawable", "id", "fraction")) {
                Class<?> c = Class.forName("android.R$" + type, true, cl);
                for (java.lang.reflect.Field f : c.getFields()) {
                    if (f.getType() != int.class) continue;
                    int id = f.getInt(null);
                    if (ids.contains(id) || names.contains(type + "/" + f.getName())) continue;
                    // flagged (not yet final) APIs live in other type ids; skip them
                    if (!Integer.valueOf((id >> 16) & 0xff).equals(typeIds.get(type))) continue;
                    String name = f.getName();
                    String def;
                    switch (type) {
                        case "attr": def = "<attr name=\"" + name + "\" format=\"" + ("lStar".equals(name) ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction") + "\"/>"; break;
                        case "color": def = "<color name=\"" + name + "\">#ff000000</color>"; break;
                        case "dimen": def = "<dimen name=\"" + name + "\">0dp</dimen>"; break;
                        case "integer": def = "<integer name=\"" + name + "\">0</integer>"; break;
                        case "bool": def = "<bool name=\"" + name + "\">false</bool>"; break;
                        case "string": def = "<string name=\"" + name + "\">" + name + "</string>"; break;
                        case "drawable": def = "<drawable name=\"" + name + "\">#00000000</drawable>"; break;
                        case "fraction": def = "<item type=\"fraction\" name=\"" + name + "\">0%</item>"; break;
                        default: def = "<item type=\"id\" name=\"" + name + "\"/>";
                    }
                    sb.append("  ").append(def).append("<public type=\"").append(type).append("\" name=\"").append(name)
                      .append("\" id=\"0x").append(String.format("%08x", id)).append("\"/>\n");
                    n++;
                }
            }
        }
        sb.append("</resources>\n");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), sb.toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("framework-ext.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        System.out.println("[aar-res] framework-ext.apk declares " + n + " framework resources newer than framework-res.apk");
        return apk;
    }

    static int fixRes(Path res, Path dst) throws IOException {
        if (!Files.isDirectory(res)) return 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            if (!isValues(f) || !f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        int n = 0;
        for (Path f : files) {
            Path t = dst.resolve(res.relativize(f).toString());
            Files.createDirectories(t.getParent());
            n++;
            if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
            String s = Files.readString(f);
            if (isValues(f)) {
                s = ID.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                s = MACRO.matcher(s).replaceAll("");
                s = ANDROID_ATTR_FMT.matcher(s).replaceAll("<attr name=\"$1\"");
                s = ANDROID_ATTR_FMT2.matcher(s).replaceAll("<attr name=\"$1\"");
                s = DIMEN_FRACTION.matcher(s).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            } else {
                s = ID_REF.matcher(s).replaceAll("\"@+id/");
            }
            for (int i = 0; i < 5 && s.contains("@macro/"); i++)
                s = MACRO_REF.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group(0))));
            Files.writeString(t, s, StandardCharsets.UTF_8);
        }
        return n;
    }

    static boolean isValues(Path f) { return f.getParent().getFileName().toString().startsWith("values"); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
