package com.brivovan.android.object;

import org.json.JSONObject;

/**
 * One verification a category needs, by type code: "1" profile, "2" phone, "3" ID, "4" diploma.
 * Two verifications are equal when their types are. Stored inside User through Jackson.
 */
public class Verification implements FromJSON {
    public static final String TAG = "VERIFICATION_OBJECT";
    private String type;

    public Verification() {
    }

    @Override
    public Verification fromJSON(JSONObject json) {
        setType(json.optString("type"));
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Verification)) {
            return false;
        }
        String otherType = ((Verification) o).getType();
        return type == null ? otherType == null : type.equals(otherType);
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }
}
