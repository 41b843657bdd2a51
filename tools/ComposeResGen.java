import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Stand-in for the Compose Gradle plugin's resource tasks (JDK single-file launcher):
 * java tools/ComposeResGen.java SRC_DIR PACKAGE OUT_RES_DIR OUT_SRC_DIR
 * The .xml files in values* folders become .cvr files ("version:0", then sorted "type|key|base64" lines) with the
 * String0/String1/Plurals0 accessors over them; drawable/, font/ and the like are copied as they are.
 */
public class ComposeResGen {
    record Item(String qualifiers, String path, long offset, long size) {}

    static final Map<String, Map<String, List<Item>>> found = Map.of("string", new TreeMap<>(), "plurals", new TreeMap<>());

    static String pkg;

    public static void main(String[] a) throws Exception {
        pkg = a[1];
        Path src = Path.of(a[0]), outRes = Path.of(a[2]), outSrc = Path.of(a[3]).resolve(a[1].replace('.', '/'));
        String base = "composeResources/" + a[1] + "/";
        for (Path dir : list(src, Files::isDirectory)) {
            String name = dir.getFileName().toString();
            for (Path f : list(dir, Files::isRegularFile)) {
                String rel = base + name + "/" + f.getFileName();
                if (name.split("-")[0].equals("values")) {
                    if (rel.endsWith(".xml")) convert(f, outRes, rel.replaceAll("\\.xml$", ".commonMain.cvr"), qualifiers(name));
                } else {
                    Files.createDirectories(outRes.resolve(rel).getParent());
                    Files.copy(f, outRes.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        List<String> strings = new ArrayList<>(found.get("string").keySet());
        int half = (strings.size() + 1) / 2;
        write(outSrc, base, "String0", "string", "StringResource", strings.subList(0, half));
        write(outSrc, base, "String1", "string", "StringResource", strings.subList(half, strings.size()));
        write(outSrc, base, "Plurals0", "plurals", "PluralStringResource", new ArrayList<>(found.get("plurals").keySet()));
    }

    static List<Path> list(Path dir, java.util.function.Predicate<Path> kind) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(kind).filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * "values-pt-BR" (or "values-pt-rBR") gives language pt + region BR. A script tag is dropped:
     * "values-zh-Hans" is language zh with no region, which is what Localizer("zh-Hans") asks the
     * runtime for, so LanguageMatch's zh-Hans reads it.
     */
    static String qualifiers(String dir) {
        List<String> out = new ArrayList<>();
        String[] parts = dir.split("-");
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            if (i == 1 && p.matches("[a-z]{2,3}")) out.add("LanguageQualifier(\"" + p + "\")");
            else if (i > 1 && p.matches("r?[A-Z]{2}")) out.add("RegionQualifier(\"" + p.substring(p.length() - 2) + "\")");
            else if (!(i > 1 && p.matches("[A-Z][a-z]{3}"))) throw new IllegalArgumentException("unsupported qualifier " + p + " in " + dir);
        }
        return String.join(", ", out);
    }

    static void convert(Path xml, Path outRes, String rel, String quals) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getDocumentElement().getChildNodes();
        TreeMap<String, String[]> lines = new TreeMap<>(); // line -> {type, key}
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element e)) continue;
            String type = e.getTagName(), key = e.getAttribute("name"), data;
            if (type.equals("string")) data = b64(e);
            else if (type.equals("plurals")) {
                NodeList items = e.getElementsByTagName("item");
                data = IntStream.range(0, items.getLength()).mapToObj(j -> (Element) items.item(j))
                        .map(it -> it.getAttribute("quantity").toUpperCase(Locale.ROOT) + ":" + b64(it)).collect(Collectors.joining(","));
            } else throw new IllegalArgumentException("unsupported <" + type + "> in " + xml);
            lines.put(type + "|" + key + "|" + data, new String[]{type, key});
        }
        StringBuilder sb = new StringBuilder("version:0\n");
        for (var l : lines.entrySet()) {
            long offset = sb.toString().getBytes(StandardCharsets.UTF_8).length;
            long size = l.getKey().getBytes(StandardCharsets.UTF_8).length;
            found.get(l.getValue()[0]).computeIfAbsent(l.getValue()[1], k -> new ArrayList<>()).add(new Item(quals, rel, offset, size));
            sb.append(l.getKey()).append('\n');
        }
        Files.createDirectories(outRes.resolve(rel).getParent());
        Files.writeString(outRes.resolve(rel), sb, StandardCharsets.UTF_8);
    }

    /** The element's text, with the escapes \n, \t, \\uXXXX and \x (for x itself) resolved, in base64. */
    static String b64(Element e) {
        String s = e.getTextContent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    static void write(Path outSrc, String base, String file, String type, String cls, List<String> keys) throws Exception {
        StringBuilder sb = new StringBuilder("// Generated by tools/ComposeResGen.java: do not edit.\n@file:OptIn(InternalResourceApi::class)\n\n")
                .append("package ").append(pkg).append("\n\n")
                .append("import org.jetbrains.compose.resources.*\n\nprivate const val MD: String = \"").append(base).append("\"\n");
        for (String k : keys) {
            sb.append("\npublic val Res.").append(type).append('.').append(k).append(": ").append(cls).append(" by lazy {\n    ")
              .append(cls).append("(\"").append(type).append(':').append(k).append("\", \"").append(k).append("\", setOf(\n");
            for (Item it : found.get(type).get(k))
                sb.append("        ResourceItem(setOf(").append(it.qualifiers()).append("), \"${MD}").append(it.path().substring(base.length()))
                  .append("\", ").append(it.offset()).append(", ").append(it.size()).append("),\n");
            sb.append("    ))\n}\n");
        }
        sb.append("\n@InternalResourceApi\ninternal fun _collectCommonMain").append(file).append("Resources(map: MutableMap<String, ").append(cls).append(">) {\n");
        for (String k : keys) sb.append("    map.put(\"").append(k).append("\", Res.").append(type).append('.').append(k).append(")\n");
        Files.createDirectories(outSrc);
        Files.writeString(outSrc.resolve(file + "_commonMain.kt"), sb.append("}\n"), StandardCharsets.UTF_8);
    }
}
