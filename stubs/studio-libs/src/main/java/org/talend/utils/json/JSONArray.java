// Stand-in for the vendor's JSON utility array (outside code not to be had): hands on to org.json.
package org.talend.utils.json;

public class JSONArray {

    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(json.getJSONObject(index));
    }
}
