/*
 * Lets the user change their password. Tapping Save sends the trimmed current, new and
 * confirmation values to the server in a background task. On success it shows a confirmation and
 * closes; on a server-side failure it shows the server's error text; with no response it shows a
 * general request error. The fields are not compared locally, so the server's reply decides the
 * outcome.
 */
package com.brivovan.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brivovan.android.R;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	
	public static final String TAG = "CHANGE_PASSWORD_ACTIVITY";
	
	public EditText currentPassword, newPassword, confirmPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This goes through BaseActivity.setContentView, so the form is shown inside the shared
		// drawer layout.
		setContentView(R.layout.activity_change_password);
		
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// homeDrawerToggle stays false here, so the drawer is locked closed and the home arrow
		// acts as back.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		
		currentPassword = (EditText) findViewById(R.id.currentPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		confirmPassword = (EditText) findViewById(R.id.confirmPassword);
		
		findViewById(R.id.changePasswordSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task, so repeated taps send repeated requests.
				new ChangePasswordTask().execute();
			}
		});
	}
	
	private class ChangePasswordTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			MyHttpClient http = MyHttpClient.newInstance(ChangePasswordActivity.this);
			try {
				// Values are trimmed, so spaces at the start or end of a password are not sent.
				http.addPostParam("current_password", currentPassword.getText().toString().trim());
				http.addPostParam("new_password", newPassword.getText().toString().trim());
				http.addPostParam("confirm_password", confirmPassword.getText().toString().trim());
				result = http.doPost("https://appsite.example/change_user_password");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result means the request threw or returned nothing; the user is told with a
			// general error.
			if (result != null) {
				zLog.d(TAG, result);
				try {
					JSONObject resultObj = new JSONObject(result);
					if (Utils.isSuccess(resultObj)) {
						Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed), Toast.LENGTH_LONG).show();
						ChangePasswordActivity.this.finish();
					} else {
						// The reply's "error" text is shown as is; if that key is missing,
						// getString throws and the failure is only logged, with no toast.
						Toast.makeText(ChangePasswordActivity.this, resultObj.getString("error"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					zLog.e(TAG, "Invalid JSON" + e.getMessage());
				}
			} else {
				zLog.e(TAG, "NULL RESULT");
				Toast.makeText(ChangePasswordActivity.this, getString(R.string.request_error), Toast.LENGTH_LONG).show();
			}
		}
	}
}
