/*
 * Build step: writes a library's R.java from the R.txt of its AAR (arguments: package, R.txt,
 * R.java). The AAR's ids are placeholders, so every resource gets a unique id from 0x7e000000 on,
 * which keeps them usable as view tag keys and apart from the app's 0x7f ids. Styleable arrays and
 * indexes keep their values.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LibraryR {
    public static void main(String[] args) throws Exception {
        List<String> out = new ArrayList<>();
        out.add("package " + args[0] + ";");
        out.add("public final class R {");
        String type = null;
        int next = 0x7e000000;
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            if (!parts[1].equals(type)) {
                if (type != null) out.add("    }");
                type = parts[1];
                out.add("    public static final class " + type + " {");
            }
            String value = parts[0].equals("int[]") ? "new int[] " + parts[3]
                    : type.equals("styleable") ? parts[3] : String.valueOf(next++);
            out.add("        public static " + parts[0] + " " + parts[2] + " = " + value + ";");
        }
        if (type != null) out.add("    }");
        out.add("}");
        Path target = Path.of(args[2]);
        Files.createDirectories(target.getParent());
        Files.write(target, out);
    }
}
