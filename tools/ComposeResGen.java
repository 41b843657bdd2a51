/*
 * Turns a resource source tree into generated resource files and Kotlin accessors. main walks each
 * folder: files outside values folders are copied, and each values XML file becomes a .cvr file of
 * sorted lines. As it writes them, convert records each line's byte offset and size in the static
 * items map, keyed by type and name. Only after every folder is done does write turn that map into
 * accessor files, so all languages' items for a key end up in one accessor. The arguments are the
 * source folder, package, resource output and source output, in that order.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Stand-in for the Compose Gradle plugin's resource tasks: java ComposeResGen.java SRC PACKAGE OUT_RES OUT_SRC.
 * values*: .xml files become .cvr files ("version:0", then sorted "type|key|base64" lines) read through the
 * generated String0, String1 and Plurals0 accessors; other folders are copied as they are.
 */
public class ComposeResGen {
    /**
     * Keys are sorted by name, and each holds the ResourceItem texts of every language that
     * defines it.
     */
    static final Map<String, Map<String, List<String>>> items = Map.of("string", new TreeMap<>(), "plurals", new TreeMap<>());

    public static void main(String[] a) throws Exception {
        String base = "composeResources/" + a[1] + "/";
        // The package becomes nested directories: a.b gives a/b under the source output.
        Path outRes = Path.of(a[2]), outSrc = Path.of(a[3], a[1].split("\\."));
        // The sorted folder order makes the item lists, and so the output, the same on every run.
        for (Path dir : list(Path.of(a[0]))) {
            String name = dir.getFileName().toString();
            for (Path f : list(dir)) {
                String rel = name + "/" + f.getFileName();
                // Only XML files in values folders are renamed, so values-de/strings.xml becomes
                // values-de/strings.commonMain.cvr.
                Path out = outRes.resolve(base + rel.replaceAll("^values(.*)\\.xml$", "values$1.commonMain.cvr"));
                Files.createDirectories(out.getParent());
                if (!name.startsWith("values")) Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                else if (rel.endsWith(".xml")) convert(f, out, base.length(), outRes, qualifiers(name));
            }
        }
        List<String> strings = new ArrayList<>(items.get("string").keySet());
        // The strings are split into two files, with the first taking the odd one: 5 keys give 3
        // and 2.
        int half = (strings.size() + 1) / 2;
        write(outSrc, a[1], base, "String0", "string", strings.subList(0, half));
        write(outSrc, a[1], base, "String1", "string", strings.subList(half, strings.size()));
        write(outSrc, a[1], base, "Plurals0", "plurals", new ArrayList<>(items.get("plurals").keySet()));
    }

    static List<Path> list(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // Dotfiles are skipped.
            return s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * values-pt-BR (or -pt-rBR) is language pt + region BR. A script is dropped: values-zh-Hans is language zh
     * with no region, which is what Localizer("zh-Hans"), the code LanguageMatch gives, asks the runtime for.
     */
    static String qualifiers(String dir) {
        // Part 0 is the folder word itself, so qualifiers start at index 1.
        String[] p = dir.split("-");
        List<String> out = new ArrayList<>();
        for (int i = 1; i < p.length; i++) {
            // For example, values-pt-rBR gives LanguageQualifier("pt") and RegionQualifier("BR"),
            // and plain values gives an empty list. A part at index 1 that is not a language, even
            // a script, throws.
            if (i == 1 && p[i].matches("[a-z]{2,3}")) out.add("LanguageQualifier(\"" + p[i] + "\")");
            else if (i > 1 && p[i].matches("r?[A-Z]{2}")) out.add("RegionQualifier(\"" + p[i].substring(p[i].length() - 2) + "\")");
            else if (i == 1 || !p[i].matches("[A-Z][a-z]{3}")) throw new IllegalArgumentException("unsupported qualifier in " + dir);
        }
        return String.join(", ", out);
    }

    static void convert(Path xml, Path out, int baseLength, Path outRes, String quals) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getDocumentElement().getChildNodes();
        // A sorted set, so lines come out by type and then name, and the offsets follow that
        // order.
        TreeSet<String> lines = new TreeSet<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text and comment nodes between elements are skipped.
            if (!(nodes.item(i) instanceof Element e)) continue;
            String type = e.getTagName(), data = b64(e);
            if (type.equals("plurals")) {
                NodeList q = e.getElementsByTagName("item");
                // Plurals become QUANTITY:base64 pairs joined by commas, such as ONE:…,OTHER:….
                data = IntStream.range(0, q.getLength()).mapToObj(j -> (Element) q.item(j))
                        .map(it -> it.getAttribute("quantity").toUpperCase(Locale.ROOT) + ":" + b64(it)).collect(Collectors.joining(","));
            } else if (!type.equals("string")) throw new IllegalArgumentException("unsupported <" + type + "> in " + xml);
            lines.add(type + "|" + e.getAttribute("name") + "|" + data);
        }
        // The path relative to the base folder, with forward slashes, such as
        // values-de/strings.commonMain.cvr.
        String path = outRes.relativize(out).toString().replace('\\', '/').substring(baseLength);
        StringBuilder sb = new StringBuilder("version:0\n");
        // Offsets start after the 10-byte header.
        int offset = sb.length();
        for (String line : lines) {
            int size = line.getBytes(StandardCharsets.UTF_8).length; // base64 keeps it ASCII: bytes = chars
            String[] t = line.split("\\|");
            items.get(t[0]).computeIfAbsent(t[1], k -> new ArrayList<>())
                    .add("ResourceItem(setOf(" + quals + "), \"${MD}" + path + "\", " + offset + ", " + size + ")");
            sb.append(line).append('\n');
            // One more byte for the newline, so the next offset falls at the start of the next
            // line.
            offset += size + 1;
        }
        Files.writeString(out, sb);
    }

    /** The text with the escapes \n, \t, \\uXXXX and \x (x itself) resolved, in base64. */
    static String b64(Element e) {
        String s = e.getTextContent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c == 'u' && i + 4 < s.length()) { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
            }
            sb.append(c);
        }
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path outSrc, String pkg, String base, String file, String type, List<String> keys) throws Exception {
        String cls = type.equals("string") ? "StringResource" : "PluralStringResource";
        StringBuilder sb = new StringBuilder("// Generated by tools/ComposeResGen.java\n@file:OptIn(InternalResourceApi::class)\n\npackage ")
                .append(pkg).append("\n\nimport org.jetbrains.compose.resources.*\n\nprivate const val MD: String = \"").append(base).append("\"\n");
        // One lazy property per key, listing the items of every language for that key.
        for (String k : keys)
            sb.append("\npublic val Res.").append(type).append('.').append(k).append(": ").append(cls).append(" by lazy {\n    ").append(cls)
              .append("(\"").append(type).append(':').append(k).append("\", \"").append(k).append("\", setOf(\n        ")
              .append(String.join(",\n        ", items.get(type).get(k))).append(",\n    ))\n}\n");
        // A function that puts each property in the given map under its key; its name carries the
        // file name, as in _collectCommonMainString0Resources.
        sb.append("\n@InternalResourceApi\ninternal fun _collectCommonMain").append(file).append("Resources(map: MutableMap<String, ").append(cls).append(">) {\n");
        for (String k : keys) sb.append("    map.put(\"").append(k).append("\", Res.").append(type).append('.').append(k).append(")\n");
        Files.createDirectories(outSrc);
        Files.writeString(outSrc.resolve(file + "_commonMain.kt"), sb.append("}\n"));
    }
}
