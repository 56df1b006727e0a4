// Stand-in for the Facebook SDK's FacebookActivity: a sign-in service is not rebuilt. The login
// screen grants at once, returning RESULT_OK with a new access token in the extra TOKEN.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "fb-" + UUID.randomUUID()));
        finish();
    }
}
