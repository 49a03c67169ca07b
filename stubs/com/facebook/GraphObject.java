// Stand-in for the Facebook Android SDK 3.x (sign-in service): a Graph answer around its JSON object.
package com.facebook;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject json;

    GraphObject(JSONObject json) {
        this.json = json;
    }

    /** The raw JSON value (a "data" list is a JSONArray), or null when missing. */
    public Object getProperty(String name) {
        return json.opt(name);
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
