// Stand-in for the vendor's JSON utility object (outside code not to be had): hands on to org.json.
package org.talend.utils.json;

public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(json.getJSONArray(key));
    }
}
