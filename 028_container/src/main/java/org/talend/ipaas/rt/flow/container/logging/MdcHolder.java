/*
 * Takes a key, a string map and a directory, returns a Path, and may throw IOException.
 */
package org.talend.ipaas.rt.flow.container.logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface MdcHolder {

    Path putMDC(String key, Map<String, String> data, String directory) throws IOException;
}
