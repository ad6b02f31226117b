// Writes one small R.java per AAR package, holding only that AAR's symbols with the app's ids.
// Usage: java LibRGen.java <app R.txt> <out dir> <package>=<aar R.txt>...
// Symbols missing from the app's table are set to 0 (an empty array for styleables).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class LibRGen {
    public static void main(String[] args) throws IOException {
        Map<String, String> app = read(Paths.get(args[0]));
        Map<String, Map<String, String>> byPackage = new TreeMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            byPackage.computeIfAbsent(kv[0], k -> new TreeMap<>()).putAll(read(Paths.get(kv[1])));
        }
        for (Map.Entry<String, Map<String, String>> pkg : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : pkg.getValue().keySet()) {
                String[] parts = key.split(" ");
                boolean array = parts[0].equals("int[]");
                String value = app.getOrDefault(key, array ? "{ }" : "0");
                types.computeIfAbsent(parts[1], k -> new StringBuilder())
                     .append("    public static final ").append(parts[0]).append(' ').append(parts[2])
                     .append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path out = Paths.get(args[1], pkg.getKey().replace('.', '/'), "R.java");
            Files.createDirectories(out.getParent());
            Files.write(out, src.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // "int anim x 0x7f010000" -> key "int anim x", value "0x7f010000"; arrays keep their braces
    static Map<String, String> read(Path rtxt) throws IOException {
        Map<String, String> symbols = new HashMap<>();
        for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) symbols.put(parts[0] + " " + parts[1] + " " + parts[2], parts[3]);
        }
        return symbols;
    }
}
