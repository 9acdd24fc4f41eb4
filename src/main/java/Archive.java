import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An archive of named entries, read from the bytes of one ZIP file.
 */
class Archive {
    private final Map<String, byte[]> entries = new HashMap<>();

    Archive(byte[] archive) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
                if (!entry.isDirectory())
                    entries.put(entry.getName(), zip.readAllBytes());
        }
    }

    /**
     * Returns the bytes of the entry of that name, or null where there is none.
     */
    byte[] getEntry(String name) {
        return entries.get(name);
    }
}
