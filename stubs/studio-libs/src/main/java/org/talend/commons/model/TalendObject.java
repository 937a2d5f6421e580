// Stand-in for the vendor's license object (outside code not to be had): it reads the properties of
// a license file, kept as JSON here; the plugin reads from them which feature the license names.
package org.talend.commons.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.talend.json.JSONObject;

public class TalendObject {

    private final JSONObject properties;

    public TalendObject(File file) throws IOException {
        properties = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public JSONObject getProperties() {
        return properties;
    }
}
