/*
 * Turns a local path into a file URI string, leaving any path that starts with "http", in any
 * letter case, unchanged.
 */
package org.talend.ci.util;

import java.io.File;
import java.net.URISyntaxException;

public class Utils {
    public static String formatUriStr(String path) throws URISyntaxException {
        String pathStr = path;

        if (!path.toLowerCase().startsWith("http")) {
            pathStr = new File(path).toURI().toString();
        }

        return pathStr;
    }
}
