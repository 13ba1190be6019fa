/*
 * Lists every file in TARGET_DIR/aars/all and sorts each into main or test by whether a file of
 * the same name exists in aars/main. It then reads each archive once as a stream, extracting
 * nested jars and res/ entries in the order they appear.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. Unpacks the classes.jar (and libs/*.jar) of each
 * AAR that dependency:copy-dependencies left in target/aars into target/classes (test-only AARs
 * into target/test-classes), and each AAR's res/ into target/aar-res/NAME for aapt.
 * Usage: java tools/UnpackAars.java TARGET_DIR
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path target = Path.of(args[0]);
        Path main = target.resolve("aars/main");
        try (var all = Files.list(target.resolve("aars/all"))) {
            for (Path aar : (Iterable<Path>) all::iterator) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                // The check compares file names only, so any file in aars/all with no same-named
                // file in aars/main goes to test-classes.
                boolean test = !Files.exists(main.resolve(aar.getFileName()));
                unpack(aar, target.resolve(test ? "test-classes" : "classes"), target.resolve("aar-res").resolve(name));
            }
        }
    }

    static void unpack(Path aar, Path classes, Path res) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The nested jar is read straight from the outer stream, which is positioned
                    // at this entry, so no temporary file is written.
                    extractJar(zip, classes);
                } else if (n.startsWith("res/")) {
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractJar(InputStream in, Path classes) throws IOException {
        // Left unclosed because closing a ZipInputStream closes the stream it wraps, which is the
        // outer AAR stream still needed for later entries.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so no jar's manifest or signature files reach the
            // class directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Class files with the same path from different jars overwrite each other, and the
            // last one read is kept.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
