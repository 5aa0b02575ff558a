// Run by exec-maven-plugin as a JDK single-file program: java build/AarPrep.java <basedir> <mainAars> <allAars>
// (AAR lists are ':'-separated paths from dependency:build-classpath). It
//  1. unpacks each AAR's classes.jar + libs/*.jar: main AARs -> target/classes, test-only AARs -> target/test-classes;
//  2. links app res + every AAR's res with Debian's aapt v1 into target/resources.ap_ (Robolectric binary resources),
//     with --extra-packages so aapt also writes the library R classes, which are javac'ed into target/classes;
//  3. fails the build unless aapt's ids for the app equal the hand-written src/main/java/<pkg>/R.java.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    public static void main(String[] a) throws Exception {
        // Arguments are the project base directory, the main AAR list and the full AAR list; gen
        // receives the R.java sources aapt writes with -J.
        Path base = Paths.get(a[0]), t = base.resolve("target"), gen = t.resolve("aapt/gen");
        // An AAR's jars go to target/classes only if its exact path string from the full list also
        // appears in the main list; otherwise they go to test-classes.
        Set<String> main = split(a[1]), all = split(a[2]);
        // pkg is the first package="..." value in the manifest text, and it locates both the
        // aapt-generated and the hand-written R.java.
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml")), pkg = attr(manifest, "package");
        Path aaptManifest = t.resolve("aapt/AndroidManifest.xml");   // framework-res is API 29: drop newer attributes
        Files.createDirectories(aaptManifest.getParent());
        // Each listed attribute is removed together with its leading whitespace, and only in the
        // copy handed to aapt.
        Files.writeString(aaptManifest, manifest.replaceAll("\\s+android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", aaptManifest.toString(),
                "-I", System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk"), "-J", gen.toString(),
                "-F", t.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        // Each asset directory is passed with -A only if it exists, so neither, one or both may be
        // given.
        for (Path assets : List.of(base.resolve("src/main/assets"), t.resolve("stub-assets")))
            if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        List<String> libPkgs = new ArrayList<>();
        for (String aar : all) {
            Path dir = t.resolve("aar").resolve(Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", ""));
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // Only a root classes.jar and jars directly under libs/ match; a jar in a
                    // deeper folder is neither unpacked nor copied.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) { unjar(jar, t.resolve(main.contains(aar) ? "classes" : "test-classes")); }
                    } else if (!e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                        // Files.copy does not create parent folders, so they are made first.
                        Files.createDirectories(dir.resolve(n).getParent());
                        try (InputStream in = z.getInputStream(e)) { Files.copy(in, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                try (Stream<Path> s = Files.walk(dir.resolve("res"))) {
                    // Matches XML files directly inside any values or values-qualifier folder,
                    // e.g. res/values-v21/styles.xml; the pattern relies on '/' separators.
                    for (Path p : s.filter(p -> p.toString().matches(".*/values[^/]*/[^/]+\\.xml")).toList())
                        Files.writeString(p, Files.readString(p)               // aapt v1 lacks aapt2's <id name=".."/> shorthand
                                .replaceAll("<id name=\"([^\"]*)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", ""));   // API 31 attr, unknown to API 29
                }
                // Resource folders reach aapt in order: the app's src/main/res first, then each
                // AAR's res in classpath order.
                cmd.addAll(List.of("-S", dir.resolve("res").toString()));
            }
            // A library package gets an R class only when its R.txt exists and is non-empty.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0)
                libPkgs.add(attr(Files.readString(dir.resolve("AndroidManifest.xml")), "package"));
        }
        if (!libPkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", libPkgs)));
        Files.createDirectories(gen);
        // aapt's output goes to this process's console; a non-zero exit stops the build and prints
        // the full command.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new RuntimeException("aapt failed: " + cmd);
        Path appR = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Map<String, String> want = ids(Files.readString(base.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java"))), got = ids(Files.readString(appR));
        // Every id in the hand-written R.java must match aapt's value; hex case is ignored, so
        // 0x7F020002 equals 0x7f020002. A missing id compares against "-" and always fails. Ids
        // only aapt produced are not checked.
        for (var e : want.entrySet())
            if (!e.getValue().equalsIgnoreCase(got.getOrDefault(e.getKey(), "-")))
                throw new RuntimeException("R id mismatch " + e.getKey() + ": R.java " + e.getValue() + ", aapt " + got.get(e.getKey()));
        // The app's generated R.java is deleted before gen is walked, so only library R sources
        // reach javac.
        Files.delete(appR);                                             // the app keeps its hand-written R.java
        List<String> jc = new ArrayList<>(List.of("-nowarn", "--release", "17", "-d", t.resolve("classes").toString()));
        try (Stream<Path> s = Files.walk(gen)) { s.filter(p -> p.toString().endsWith(".java")).forEach(p -> jc.add(p.toString())); }
        // The list starts with five options, so javac runs only if at least one library R source
        // was found.
        if (jc.size() > 5 && javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(String[]::new)) != 0)
            throw new RuntimeException("javac of library R classes failed");
        System.out.println("[AarPrep] " + all.size() + " AARs (" + main.size() + " main), R for " + libPkgs.size() + " library packages, app R ids verified: " + want.size());
    }

    /**
     * LinkedHashSet keeps the classpath order and drops duplicate paths; entries not ending in
     * .aar are discarded.
     */
    static Set<String> split(String s) {
        return Arrays.stream(s.split(File.pathSeparator)).filter(x -> x.endsWith(".aar")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
        if (!m.find()) throw new RuntimeException("no " + name);
        return m.group(1);
    }

    static Map<String, String> ids(String java) {                       // "color.black" -> "0x7f020002"
        Map<String, String> r = new TreeMap<>();
        // Each class body runs from "class X {" to the first newline followed by a
        // four-space-indented brace. Fields are read as "X.field" with their hex value. int[]
        // styleable arrays do not match "int name". The TreeMap sorts the keys, so the first
        // mismatch reported is the alphabetically first one.
        Matcher c = Pattern.compile("class (\\w+)\\s*\\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(java);
        while (c.find()) for (Matcher f = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(c.group(2)); f.find(); )
            r.put(c.group(1) + "." + f.group(1), f.group(2));
        return r;
    }

    static void unjar(ZipInputStream in, Path out) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            Path p = out.resolve(n).normalize();
            // The skipped entries are directories, the jar manifest, multi-release copies,
            // module-info classes, and any entry whose normalized path would leave out.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/") || n.endsWith("module-info.class") || !p.startsWith(out)) continue;
            Files.createDirectories(p.getParent());
            // REPLACE_EXISTING lets a later jar overwrite a class an earlier jar already wrote.
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
