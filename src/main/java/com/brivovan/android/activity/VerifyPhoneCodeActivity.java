/*
 * Confirms a phone number with a code the user types in, using the number passed in the starting
 * intent. The save button, debounced to one press per second, starts CheckConfirmationCodeTask,
 * which shows a full-screen progress dialog and posts the phone and trimmed code. On success the
 * task marks the current user's phone as verified and returns RESULT_OK. Errors show a dialog
 * unless the activity has been destroyed. The progress dialog is dismissed on pause, on destroy
 * and when each request ends.
 */
package com.brivovan.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;

import com.brivovan.android.R;
import com.brivovan.android.app.MyApp;
import com.brivovan.android.object.User;
import com.brivovan.android.util.DialogUtils;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneCodeActivity extends BaseActivity {
	public static final String TAG = "VERIFY_PHONE_CODE_ACTIVITY";
	private MyApp myApp;
	private Dialog progressDialog;
	/**
	 * Time of the last accepted click from elapsedRealtime, which counts milliseconds since boot
	 * and ignores wall-clock changes.
	 */
	private long lastClickTime = 0;
	private EditText mCode;
	private String phoneNumber;
	/**
	 * Set in onDestroy, e.g. on rotation: a request that ends later shows no dialog on this screen.
	 */
	private boolean destroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone_code);
		zLog.i(TAG, "onCreate");
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		
		myApp = (MyApp)getApplication();
		
		mCode = (EditText) findViewById(R.id.phoneCodeInput);
		// Read once here; the same value is posted with the code and, on success, stored on the
		// user.
		phoneNumber = getIntent().getStringExtra(Extras.I_EXTRA_PHONE_NUMBER);
		
		// Tell the user that the code was sent
		if (getIntent().getBooleanExtra(Extras.I_EXTRA_SMS_SENT, false) == true){
			findViewById(R.id.phoneCodeRequestSent).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.phoneCodeRequestSent).setVisibility(View.GONE);
		}
		
		findViewById(R.id.phoneCodeSave).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, a click at 5000 ms is accepted, one at 5600 is ignored (600 <
				// 1000), and one at 6100 is accepted; ignored clicks do not move lastClickTime.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				new CheckConfirmationCodeTask().execute();
			}
		});
	}
	
	public void showProgressDialog(){
		// Built once and reused for every later request.
		if (progressDialog == null){
			progressDialog = new Dialog(this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress);
			progressDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		progressDialog.show();
	}
	
	public void dismissProgressDialog() {
		// Does nothing when no dialog was built yet or it is already hidden, so repeated calls
		// from onPause, onDestroy and onPostExecute are harmless.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The task keeps running after pause, and its onPostExecute dismisses the dialog again.
		dismissProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		dismissProgressDialog();
	}
	
	private String getCodeValue(){
		// Trimmed so spaces around the typed code are not sent.
		return mCode.getText().toString().trim();
	}
	
	private class CheckConfirmationCodeTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			VerifyPhoneCodeActivity.this.showProgressDialog();
		}
		
		@Override
		protected String doInBackground(String... params){
			// Stays null on any network error, which onPostExecute logs and shows as a general error.
			String s = null;
			MyHttpClient http = MyHttpClient.newInstance(VerifyPhoneCodeActivity.this); 
			try {
				http.addPostParam("phone", phoneNumber);
				http.addPostParam("confirmation_code", getCodeValue());
				s = http.doPost("https://rideshare.example/confirm_phone_number");
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(final String result){
			if (result != null){
				try {
					JSONObject resultObj = new JSONObject(result);
					if (Utils.isSuccess(resultObj)){
						// set user as verified
						User u = myApp.getCurrentUser();
						// Stores the number from the intent, which the server has just confirmed.
						u.setPhone(phoneNumber);
						u.setPhoneVerified(true);
						myApp.setUser(u);
						// and return to the calling screen
						Intent i = new Intent();
						if (getParent() == null){
							setResult(RESULT_OK, i);
						}
						else {
							getParent().setResult(RESULT_OK, i);
						}
						finish();
					}
					else {
						// getString throws when "error" is absent; the JSONException catch below
						// then shows the general request error.
						String errorMessage = resultObj.getString("error");
						if (!Utils.isEmpty(errorMessage) && !destroyed){
							DialogUtils.buildErrorDialog(VerifyPhoneCodeActivity.this, errorMessage).show();
						}
					}
				}
				catch (JSONException e){
					e.printStackTrace();
					if (!destroyed){
						DialogUtils.buildErrorDialog(VerifyPhoneCodeActivity.this, getString(R.string.request_error)).show();
					}
				}
			}
			else {
				zLog.e(TAG, "NULL RESULT");
				if (!destroyed){
					DialogUtils.buildErrorDialog(VerifyPhoneCodeActivity.this, getString(R.string.request_error)).show();
				}
			}
			// Reached on every outcome, including after finish() on success, so the dialog never
			// stays open.
			VerifyPhoneCodeActivity.this.dismissProgressDialog();
		}
	}
}
