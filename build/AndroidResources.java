// Build step (run by exec-maven-plugin in generate-sources): puts the AARs' classes on the class
// path, makes R with Debian's aapt from src/main/res and the AARs' resources, and writes the config
// through which Robolectric finds the manifest and resources.
// Usage: java build/AndroidResources.java <project dir> <target dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Everything runs from main through static helpers with no shared mutable fields: the AAR list,
 * the package set and the macro map are built in main and passed down, so the helpers can be
 * called in any order main allows.
 */
public class AndroidResources {
    /**
     * aapt generates R under this package from the manifest given with -M, and writeR reads that
     * R.java at this package's path, so this value has to match the manifest's package attribute
     * or the read fails.
     */
    static final String APP_PACKAGE = "com.quarotor.branded";
    /**
     * Passed to aapt with -I, so every android: attribute a resource names has to exist in this
     * APK; MISSING_FRAMEWORK_ATTRS lists the ones rewrite strips for that reason.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Packages whose R the project's code reads but whose resources live in src/main/res. */
    static final List<String> OWN_PACKAGES = List.of("com.dorrotro.mobile_sdk");
    /**
     * Packages whose R Kotlin code reads: Kotlin does not see static fields that a Java class
     * inherits, so these get a full copy of the app's R instead of classes that extend it.
     */
    static final Set<String> FULL_R_PACKAGES = Set.of("com.dorrotro.mobile_sdk", "com.google.android.material");
    /** Framework attributes newer than the API 29 framework-res.apk that aapt links against. */
    static final Set<String> MISSING_FRAMEWORK_ATTRS = Set.of("lStar");

    /**
     * The order matters: all AARs are opened for packages and macros before any resources are
     * copied, because a macro defined in one AAR can be used in another's resources, and writeR
     * needs the R.java that aapt writes.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aars = target.resolve("aars"), resDir = target.resolve("aar-res");
        Set<String> mainAars = names(aars.resolve("main"));
        // The project's own res comes first among the -S folders; aapt gives the leftmost folder
        // precedence when two define the same resource.
        List<Path> resDirs = new ArrayList<>(List.of(project.resolve("src/main/res")));
        // TreeSet keeps the packages sorted and drops duplicates, and it starts with OWN_PACKAGES
        // so they get an R even though no AAR declares them.
        Set<String> packages = new TreeSet<>(OWN_PACKAGES);
        // Macro name to value from every AAR; for a name defined twice, the AAR read last wins
        // (main before test, each in name order).
        Map<String, String> macros = new HashMap<>();
        List<Path> all = new ArrayList<>();
        for (String dir : List.of("main", "test")) {
            for (String name : names(aars.resolve(dir))) {
                // An AAR present in both folders is unpacked into classes only and listed in all
                // once.
                if (dir.equals("test") && mainAars.contains(name)) continue;
                Path aar = aars.resolve(dir).resolve(name);
                all.add(aar);
                unpackClasses(aar, target.resolve(dir.equals("main") ? "classes" : "test-classes"));
            }
        }
        for (Path aar : all) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                packages.add(manifestPackage(zip));
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // The prefix also matches qualified folders, e.g. res/values-v21/values.xml.
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        // Only macros with a plain-text body match, e.g. <macro
                        // name="m_x">@color/a</macro> stores m_x → @color/a.
                        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(zip, e));
                        while (m.find()) macros.put(m.group(1), m.group(2));
                    }
                }
            }
        }
        for (Path aar : all) {
            // For foo-1.0.aar this gives aar-res/foo-1.0/res; replace removes every ".aar" in the
            // name.
            Path out = resDir.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            // An AAR with nothing under res/ adds no -S folder.
            if (copyResources(aar, out, macros)) resDirs.add(out);
        }
        // Removed so writeR does not overwrite the app's own R.java, which it reads and extends.
        packages.remove(APP_PACKAGE);
        Path rDir = target.resolve("generated-sources/r");
        // Clearing the folder drops R files of packages that are no longer in the set.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -m writes R.java into package folders under -J, -f overwrites existing files,
        // --auto-add-overlay accepts resources from later -S folders that the earlier ones lack,
        // and -F writes the resource APK that the test config below points to.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Stops before writeR, which would otherwise read an R.java that aapt did not write.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeR(rDir, packages);
        // Written under test-classes so it is on the test class path as
        // com/android/tools/test_config.properties, where Robolectric looks for the manifest and
        // resource APK.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing folder, e.g. no test AARs, gives an empty set rather than an error.
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Unpacks classes.jar and libs/*.jar of the AAR into the classes folder, once per AAR. */
    static void unpackClasses(Path aar, Path classes) throws IOException {
        // The marker is keyed by the AAR's file name, so each AAR file is unpacked once across
        // builds.
        Path marker = classes.resolve("META-INF/aars/" + aar.getFileName() + ".unpacked");
        if (Files.exists(marker)) return;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Takes classes.jar at the top level and jars directly under libs/, not in deeper
                // folders.
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Signature entries such as META-INF/CERT.RSA are not copied into the
                            // merged folder; directories are created as needed below.
                            if (c.isDirectory() || c.getName().matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                            Path to = classes.resolve(c.getName()).normalize();
                            // An entry whose normalized path leaves the folder, e.g. "../x.class",
                            // is skipped.
                            if (!to.startsWith(classes)) continue;
                            Files.createDirectories(to.getParent());
                            // The stream is positioned at the current entry, and a later jar's
                            // entry replaces an earlier file with the same path.
                            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        // The marker is created only after every entry is copied, so a run that throws midway
        // unpacks the AAR again next time.
        Files.createDirectories(marker.getParent());
        Files.createFile(marker);
    }

    static String manifestPackage(ZipFile zip) throws IOException {
        // Reads the AAR's text manifest and takes the first package="..." attribute; an AAR
        // without one stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
        if (!m.find()) throw new IllegalStateException("no package in " + zip.getName());
        return m.group(1);
    }

    /** Copies the AAR's res folder, rewritten into what the old aapt reads. */
    static boolean copyResources(Path aar, Path out, Map<String, String> macros) throws IOException {
        // out is emptied first, so the plain Files.copy below never meets an old file.
        deleteTree(out);
        boolean any = false;
        // Matches a version qualifier: "values-v31" gives 31, "layout-sw600dp-v13" gives 13, and
        // "values" gives no match.
        Pattern newApi = Pattern.compile("-v(\\d+)(-|$)");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory() || !name.startsWith("res/")) continue;
                String folder = name.split("/")[1];
                Matcher v = newApi.matcher(folder);
                // Folders for API 30 and up are skipped, since aapt links against the API 29
                // framework.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                // substring(4) drops "res/", so res/values/x.xml lands at out/values/x.xml.
                Path to = out.resolve(name.substring(4));
                Files.createDirectories(to.getParent());
                if (name.endsWith(".xml")) {
                    Files.writeString(to, rewrite(read(zip, e), folder, macros));
                } else {
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, to); }
                }
                any = true;
            }
        }
        return any;
    }

    static String rewrite(String xml, String folder, Map<String, String> macros) {
        if (folder.startsWith("values")) {
            // Macro definitions are removed; their values are put in place of each @macro
            // reference at the end.
            xml = xml.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // E.g. <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            // Only percentage values are rewritten, e.g. <dimen name="a">50%</dimen> becomes an
            // item of type dimen.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // (?s) lets a block span lines, and the lazy .*? matches each declare-styleable block
            // on its own.
            Matcher styleable = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (styleable.find()) {
                // Within a styleable, android: attributes lose their format in either attribute
                // order, e.g. <attr format="color" name="android:textColor"/> becomes <attr
                // name="android:textColor"/>.
                String block = styleable.group().replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // quoteReplacement keeps any $ or \ in the block literal.
                styleable.appendReplacement(sb, Matcher.quoteReplacement(block));
            }
            styleable.appendTail(sb);
            xml = sb.toString();
            for (String attr : MISSING_FRAMEWORK_ATTRS) {
                xml = xml.replaceAll("\\s*<attr name=\"android:" + attr + "\"\\s*/>", "");
                // E.g. <item name="android:lStar">0.5</item> is removed from styles.
                xml = xml.replaceAll("\\s*<item name=\"android:" + attr + "\">[^<]*</item>", "");
            }
        }
        // References in layouts become declarations, so an id that is used only in a layout still
        // gets an R field.
        if (folder.startsWith("layout")) xml = xml.replace("\"@id/", "\"@+id/");
        // Removes uses of these attributes in any XML, e.g. android:lStar="0.5".
        xml = xml.replaceAll("android:(" + String.join("|", MISSING_FRAMEWORK_ATTRS) + ")=\"[^\"]*\"", "");
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Makes the app's R extendable and gives every other package an R whose classes extend it, or a copy. */
    static void writeR(Path rDir, Set<String> packages) throws IOException {
        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        // Drops final from every inner class, e.g. string and id, so other packages' R classes can
        // extend them.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        List<String> inner = new ArrayList<>();
        while (m.find()) inner.add(m.group(1));
        // Takes the class from its declaration onward, which drops the package line, and strips
        // block comments; a copy then needs only a new package line.
        String body = r.substring(r.indexOf("public final class R")).replaceAll("(?s)/\\*.*?\\*/", "");
        for (String pkg : packages) {
            // The copy's field values come from the same aapt output, so they equal the app's R
            // values.
            if (FULL_R_PACKAGES.contains(pkg)) {
                Path file = rDir.resolve(pkg.replace('.', '/') + "/R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, "package " + pkg + ";\n\n" + body);
                continue;
            }
            // For each inner class, e.g. string, this writes "public static final class string
            // extends <APP_PACKAGE>.R.string {}", so Java code reads pkg.R.string.x through
            // inherited fields.
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String c : inner) sb.append("    public static final class ").append(c).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(c).append(" {}\n");
            Path file = rDir.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n").toString());
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        // Resource and manifest text is decoded as UTF-8.
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent folders.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
