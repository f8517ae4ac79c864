// The Android part of the Maven build, run by exec-maven-plugin in generate-sources (see ../pom.xml).
// For each AAR copied to target/aars: its classes.jar and libs/*.jar go into target/classes (pre-AndroidX names
// rewritten to AndroidX, as Jetifier does), and a COPY of its res is rewritten so that Debian's aapt1 (API 29)
// accepts it; test-only AARs (target/test-aars) go into target/test-classes. Then aapt runs once over the app's
// res and every library's res, and this writes each library's R from its R.txt with aapt's final ids, and the
// config that tells Robolectric where the manifest and the resource apk are.
// usage: java AndroidPrep.java <module dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String[][] JETIFY = {
            {"android/support/v7/app/", "androidx/appcompat/app/"},
            {"android/support/v7/view/", "androidx/appcompat/view/"},
            {"android/support/v7/widget/", "androidx/appcompat/widget/"},
            {"android.support.v7.app.", "androidx.appcompat.app."},
            {"android.support.v7.widget.", "androidx.appcompat.widget."}};

    static Path base, target;
    static Set<String> knownAttrs = new HashSet<>();

    static class Lib {
        String name, pkg;
        Path res, rtxt;
    }

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path stamp = target.resolve("android/prep.stamp");
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() > newestInput()) {
            System.out.println("AndroidPrep: up to date");
            return;
        }
        for (String line : exec(List.of("aapt", "dump", "resources", FRAMEWORK), true).split("\n")) {
            Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(line);
            if (m.find()) knownAttrs.add(m.group(1));
        }
        List<Lib> libs = new ArrayList<>();
        for (Path aar : list(target.resolve("aars"))) libs.add(unpack(aar, target.resolve("classes"), true));
        for (Path aar : list(target.resolve("test-aars"))) unpack(aar, target.resolve("test-classes"), false);
        Path rDir = target.resolve("generated-sources/r");
        Path out = target.resolve("android");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.createDirectories(out);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Lib lib : libs) if (lib.res != null) { cmd.add("-S"); cmd.add(lib.res.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        cmd.addAll(List.of("-J", rDir.toString(), "--output-text-symbols", out.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        exec(cmd, false);
        writeLibraryRs(libs, out.resolve("R.txt"), rDir);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.calnovia.gigiprikol\n");
        Files.writeString(stamp, "");
    }

    static long newestInput() throws IOException {
        List<Path> roots = List.of(base.resolve("src/main/res"), base.resolve("src/main/assets"),
                base.resolve("src/main/AndroidManifest.xml"), base.resolve("build-tools"), target.resolve("aars"),
                target.resolve("test-aars"), base.resolve("pom.xml"));
        long newest = 0;
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s::iterator)
                    newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return newest;
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    // --- classes ---

    static Lib unpack(Path aar, Path classes, boolean withRes) throws IOException {
        Lib lib = new Lib();
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resDir = target.resolve("aar-res/" + lib.name);
        deleteTree(resDir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                } else if (withRes && n.equals("AndroidManifest.xml")) {
                    String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) lib.pkg = m.group(1);
                } else if (withRes && n.equals("R.txt")) {
                    lib.rtxt = resDir.resolve("R.txt");
                    copy(zip.getInputStream(e), lib.rtxt);
                } else if (withRes && n.startsWith("res/")) {
                    copy(zip.getInputStream(e), resDir.resolve(n));
                }
            }
        }
        if (Files.isDirectory(resDir.resolve("res"))) {
            lib.res = resDir.resolve("res");
            rewriteRes(lib.res);
        }
        return lib;
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            byte[] data = jar.readAllBytes();
            if (e.getName().endsWith(".class") && new String(data, StandardCharsets.ISO_8859_1).contains("android/support/v7/"))
                data = jetify(data);
            Path dest = classes.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.write(dest, data);
        }
    }

    // Rewrites the pre-AndroidX names in a class file's constant pool.
    static byte[] jetify(byte[] cls) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cls));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                case 1:
                    String s = in.readUTF();
                    for (String[] r : JETIFY) s = s.replace(r[0], r[1]);
                    out.writeUTF(s);
                    continue;
                case 5: case 6: size = 8; i++; break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: size = 4; break;
                case 15: size = 3; break;
                default: size = 2;
            }
            byte[] b = new byte[size];
            in.readFully(b);
            out.write(b);
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    // --- res rewrite for aapt1 ---

    static final Pattern VERSION = Pattern.compile("-v(\\d+)$");

    static void rewriteRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.sorted().collect(Collectors.toList()); }
        Set<String> keptFiles = new HashSet<>(), keptValues = new HashSet<>();
        List<Path> dropped = new ArrayList<>();
        for (Path dir : dirs) {
            Matcher m = VERSION.matcher(dir.getFileName().toString());
            if (m.find() && Integer.parseInt(m.group(1)) >= 30) { dropped.add(dir); continue; }
            collectNames(dir, keptFiles, keptValues);
        }
        StringBuilder placeholders = new StringBuilder();
        for (Path dir : dropped) {
            String type = dir.getFileName().toString().replaceAll("-.*", "");
            if (type.equals("values")) {
                for (Path f : files(dir)) {
                    Matcher m = Pattern.compile("<(\\w+)\\s+name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?")
                            .matcher(Files.readString(f));
                    while (m.find()) {
                        String kind = m.group(1).equals("item") && m.group(3) != null ? m.group(3) : m.group(1);
                        if (!kind.equals("item") && keptValues.add(kind + "/" + m.group(2)))
                            placeholders.append(placeholder(kind, m.group(2)));
                    }
                }
            } else {
                for (Path f : files(dir)) {
                    String name = f.getFileName().toString().replaceAll("\\..*", "");
                    if (keptFiles.add(type + "/" + name))
                        placeholders.append(placeholder(type.equals("mipmap") ? "drawable" : type, name));
                }
            }
            deleteTree(dir);
        }
        if (placeholders.length() > 0) {
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/zz_placeholders.xml"),
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + placeholders + "</resources>\n");
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        for (Path f : xmls) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path f : xmls) {
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            String text = Files.readString(f), fixed = values ? fixValues(text) : fixFile(text);
            for (Map.Entry<String, String> e : macros.entrySet())
                fixed = fixed.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    static String placeholder(String type, String name) {
        switch (type) {
            case "color": return "<color name=\"" + name + "\">#00000000</color>\n";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>\n";
            case "bool": return "<bool name=\"" + name + "\">false</bool>\n";
            case "integer": return "<integer name=\"" + name + "\">0</integer>\n";
            case "string": return "<string name=\"" + name + "\"></string>\n";
            case "style": return "<style name=\"" + name + "\"/>\n";
            case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>\n";
            default: return "<item type=\"" + type + "\" name=\"" + name + "\" format=\"string\"/>\n";
        }
    }

    static void collectNames(Path dir, Set<String> keptFiles, Set<String> keptValues) throws IOException {
        String type = dir.getFileName().toString().replaceAll("-.*", "");
        for (Path f : files(dir)) {
            if (type.equals("values")) {
                Matcher m = Pattern.compile("<(\\w+)\\s+name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?").matcher(Files.readString(f));
                while (m.find())
                    keptValues.add((m.group(1).equals("item") && m.group(3) != null ? m.group(3) : m.group(1)) + "/" + m.group(2));
            } else {
                keptFiles.add(type + "/" + f.getFileName().toString().replaceAll("\\..*", ""));
            }
        }
    }

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

    static String fixFile(String text) {
        text = replaceAll(ANDROID_ATTR, text, m -> knownAttrs.contains(m.group(1)) ? m.group() : "");
        return text.replace("=\"@id/", "=\"@+id/");
    }

    static String fixValues(String text) {
        text = MACRO.matcher(text).replaceAll("");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // style items naming attributes that API 29 doesn't know
        text = replaceAll(Pattern.compile("<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>\\s*"), text,
                m -> knownAttrs.contains(m.group(1)) ? m.group() : "");
        Set<String> declared = new LinkedHashSet<>();
        text = replaceAll(Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL), text,
                m -> replaceAll(Pattern.compile("<attr [^>]*?name=\"android:(\\w+)\"[^>]*?/>"), m.group(), a -> {
                    if (knownAttrs.contains(a.group(1))) return "<attr name=\"android:" + a.group(1) + "\"/>";
                    declared.add(a.group(1));
                    return "<attr name=\"android_" + a.group(1) + "\"/>";
                }));
        if (!declared.isEmpty()) {
            StringBuilder attrs = new StringBuilder();
            for (String a : declared) attrs.append("<attr name=\"android_").append(a).append("\" format=\"float|reference\"/>\n");
            text = text.replaceFirst("(<resources[^>]*>)", "$1\n" + Matcher.quoteReplacement(attrs.toString()));
        }
        return text;
    }

    interface Replacer { String apply(Matcher m); }

    static String replaceAll(Pattern p, String text, Replacer r) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(r.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    // --- R classes ---

    static void writeLibraryRs(List<Lib> libs, Path finalRtxt, Path rDir) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(finalRtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            if (lib.pkg == null || lib.rtxt == null || lib.pkg.equals("com.calnovia.gigiprikol")) continue;
            TreeMap<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String v = values.get(p[1] + " " + p[2]);
                if (v == null) continue;
                String[] tv = v.split(" ", 2);
                String decl = tv[0].equals("int[]") ? "public static int[] " + p[2] + " = " + tv[1] + ";"
                        : "public static int " + p[2] + " = " + tv[1] + ";";
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> pkg : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : pkg.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String decl : type.getValue().values()) sb.append("    ").append(decl).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path f = rDir.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb);
        }
    }

    // --- helpers ---

    static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String exec(List<String> cmd, boolean capture) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (!capture) pb.inheritIO();
        Process p = pb.start();
        String out = capture ? new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        if (p.waitFor() != 0) throw new IOException("failed (" + p.exitValue() + "): " + String.join(" ", cmd.subList(0, 2)));
        return out;
    }
}
