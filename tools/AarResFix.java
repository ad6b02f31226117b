// Rewrites unpacked AAR res/ folders in place so that Debian's aapt (v1) accepts them.
// Usage: java AarResFix.java <res dir>...
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * For each directory it deletes resource folders qualified above API 29, then inlines macros and
 * rewrites every XML file below it in place.
 */
public class AarResFix {
    /**
     * A macro element with a plain-text body, together with the whitespace after it, so removing
     * it leaves no blank gap.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    /**
     * A folder such as values-v31 gives 31 and is deleted; values-v21 is kept.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws IOException {
        for (String arg : args) fix(Paths.get(arg));
    }

    static void fix(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        for (Path dir : dirs) {
            Matcher m = VERSIONED.matcher(dir.getFileName().toString());
            if (m.matches() && Integer.parseInt(m.group(1)) > 29) delete(dir);
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // All macros are collected before any substitution, so a macro defined in one file is
        // replaced in every other file; a name defined twice keeps its last value.
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> texts = new LinkedHashMap<>();
        for (Path f : files) {
            String t = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            Matcher m = MACRO.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            texts.put(f, m.replaceAll(""));
        }
        for (Map.Entry<Path, String> e : texts.entrySet()) {
            String t = e.getValue();
            // References are replaced both as element text, ending at '<', and as a whole quoted
            // attribute value.
            for (Map.Entry<String, String> macro : macros.entrySet())
                t = t.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                     .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
            // Folders whose names start with "values" get value-resource rewrites; every other
            // folder, such as layout, gets @id changed to @+id so missing ids are declared.
            if (e.getKey().getParent().getFileName().toString().startsWith("values")) {
                // id elements become id items, percentage dimens become fraction items, and format
                // is dropped from android: attr declarations in either attribute order.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                     .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                     .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            } else {
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Every XML file is written back, changed or not.
            Files.write(e.getKey(), t.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void delete(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parents, so each directory is empty when
            // it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
