package org.talend.ipaas.rt.flow.container.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Folder helpers for the engine's cleaners and statistics.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the folder and everything below it, deepest entries first.
     *
     * @return true when the folder is gone
     */
    public static boolean deleteFolder(Path folder) throws IOException {
        // The first failure stops the deletion. It is rethrown as an IOException by the catch
        // below, and the remaining entries stay.
        return deleteFolder(folder, (path, e) -> {
            throw new UncheckedIOException(e);
        });
    }

    /**
     * Deletes what it can of the folder; each entry that cannot be deleted is handed to onError
     * and the others are still deleted.
     *
     * @return true when the folder is gone
     */
    public static boolean deleteFolder(Path folder, BiConsumer<Path, IOException> onError) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse path order puts children before parents: a/b/c, then a/b, then a.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    onError.accept(path, e);
                }
            });
        } catch (UncheckedIOException e) {
            // This also unwraps walk errors, so callers only ever see an IOException.
            throw e.getCause();
        }
        // This is false when anything remained, for example after errors passed to onError.
        return !Files.exists(folder);
    }

    /**
     * Sum of the sizes of the regular files below the folder, in bytes; 0 for a missing folder.
     */
    public static long getFolderSize(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Only regular files count, so directories add nothing themselves.
            return paths.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }
}
