// Stand-in for the vendor's file utilities (outside code not to be had): hands on to commons-io,
// which creates the target's folders and closes the stream.
package org.talend.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FilesUtils {

    public static void copyFile(InputStream in, File target) throws IOException {
        FileUtils.copyInputStreamToFile(in, target);
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }
}
