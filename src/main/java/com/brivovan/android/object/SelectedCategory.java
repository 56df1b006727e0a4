package com.brivovan.android.object;

import org.json.JSONObject;

/**
 * A category the user has selected, with whether its verifications are all met. Parsed from the
 * items of "selected_categories" and stored inside User through Jackson, so it keeps a
 * no-argument constructor and a getter/setter pair for each field.
 */
public class SelectedCategory implements FromJSON {
    public static final String TAG = "SELECTED_CATEGORY_OBJECT";
    private String id;
    private String name;
    private boolean verified;

    public SelectedCategory() {
    }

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
