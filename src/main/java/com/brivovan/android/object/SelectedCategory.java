package com.brivovan.android.object;

import org.json.JSONObject;

/**
 * A category the user has selected, with whether its verifications are all met. Parsed from the
 * items of "selected_categories" and stored inside User through Jackson.
 */
public class SelectedCategory extends TaskCategory {

    /**
     * Missing keys do not stop the others: id and name default to "", and only the text "true"
     * (or a JSON true) counts as verified.
     */
    @Override
    public SelectedCategory fromJSON(JSONObject json) {
        setId(json.optString("id"));
        setName(json.optString("name"));
        setVerified(json.optString("verified").equals("true"));
        return this;
    }
}
