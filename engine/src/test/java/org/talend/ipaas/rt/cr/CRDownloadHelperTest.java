/*
 * Builds a zip with one normal entry and one whose path climbs out through "..". It extracts the
 * zip from a file URL with CRDownloadHelper.downloadCustomResource and checks that only the normal
 * entry lands in the returned folder.
 */
package org.talend.ipaas.rt.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CRDownloadHelperTest {

    @Test
    public void unzipsIntoAFolderAndDropsEntriesThatEscapeIt(@TempDir Path tmp) throws Exception {
        Path zip = tmp.resolve("resource.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("conf/app.properties"));
            out.write("a=1".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }

        // The returned string is used as the path of the folder the entries were extracted into.
        Path dir = Path.of(CRDownloadHelper.downloadCustomResource(zip.toUri().toURL(), true));

        assertEquals("a=1", Files.readString(dir.resolve("conf/app.properties")));
        // The escaping entry would land beside the extraction folder if its path were followed.
        // The walk then requires exactly one regular file in the folder.
        assertFalse(Files.exists(dir.getParent().resolve("escaped.txt")));
        try (var files = Files.walk(dir)) {
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }
    }
}
