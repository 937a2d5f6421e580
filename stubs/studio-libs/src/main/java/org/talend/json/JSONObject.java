// Stand-in for the vendor's JSON object class (outside code not to be had): hands on to org.json.
package org.talend.json;

public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(json.getJSONObject(key));
    }
}
