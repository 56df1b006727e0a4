/*
 * Base screen for the app's activities. It forces portrait and checks for Google Play Services,
 * closing the screen if they are missing; otherwise it starts the analytics tracker, reports a
 * conversion and starts a background registration when no registration id is stored. It places
 * each subclass layout inside a shared layout with a navigation drawer, and rebuilds that drawer
 * from the current user on every resume. The homeDrawerToggle flag decides whether the drawer is
 * usable and how the menu key, home and back behave. A connectivity receiver is registered between
 * onResume and onPause, and analytics sessions run between onStart and onStop.
 */
package com.brivovan.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brivovan.android.R;
import com.brivovan.android.adapter.DrawerAdapter;
import com.brivovan.android.app.MyApp;
import com.brivovan.android.callback.OnDrawerItemClickListener;
import com.brivovan.android.object.DrawerItem;
import com.brivovan.android.object.User;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.NetworkStateReceiver;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
	
/**
 * Receives connectivity-change broadcasts only while the screen is resumed: registered in onResume
 * and unregistered in onPause.
 */
protected NetworkStateReceiver mReceiver = new NetworkStateReceiver();
	
	public static final String TAG = "BASE_ACTIVITY";
	
	/**
	 * When true, the drawer is unlocked and opened by the toggle or the menu key; when false, it
	 * stays locked closed and home acts as back. It is read in setupNavigationDrawer, which first
	 * runs from onResume, so subclasses must set it before then.
	 */
	protected boolean homeDrawerToggle = false;
	/**
	 * Set only when the Play Services check in onCreate succeeds; it stays false otherwise.
	 */
	protected boolean playServicesAvailable = false;
	
	protected DrawerAdapter navDrawerAdapter;
	protected DrawerLayout navDrawerLayout;
	protected ListView navDrawerList;
	protected ActionBarDrawerToggle navDrawerToggle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	MyApp myApp = (MyApp) getApplication();
    	// On failure the screen shows a toast and calls finish(), but finish() only schedules the
    	// close, so a subclass onCreate still runs after super returns.
    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
    		playServicesAvailable = true;
    		
    		// Analytics tracker and AdWords conversion
    		myApp.getTracker(MyApp.TrackerName.APP_TRACKER);
    		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);
    		
    		// An empty registration id means the device has not registered yet, so registration
    		// starts in the background; once an id is stored, this step is skipped.
    		String regId = myApp.getRegId();
    		if (Utils.isEmpty(regId)) {
    			zLog.i(TAG, "first registration, in background...");
    			myApp.registerInBackground();
    		}
    	} else {
    		zLog.d(TAG, "Google Play Services not available");
    		Toast.makeText(this, getString(R.string.play_services_not_available), Toast.LENGTH_LONG).show();
    		finish();
    	}
    }
	 
	@Override
	public void setContentView(int resId) {
		// The requested layout is never set directly: the shared drawer layout always becomes the
		// content, and resId is inflated into content_frame. Inflating with the parent but
		// attachToRoot false gives the child its layout params, and addView then attaches it.
		super.setContentView(R.layout.activity_main);
		ViewGroup root = (ViewGroup) findViewById(R.id.content_frame);
		View v = getLayoutInflater().inflate(resId, root, false);
		root.addView(v);
	}
	
	@SuppressLint("InflateParams")
	protected void setupNavigationDrawer() {
		navDrawerList = (ListView) findViewById(R.id.nav_drawer_list);
		// The adapter is detached first because this method runs on every resume and from
		// updateNavigationDrawer, so the list is rebuilt from scratch each time.
		navDrawerList.setAdapter(null);
	
		navDrawerAdapter = new DrawerAdapter(this);
    	
		User user = ((MyApp)getApplication()).getCurrentUser();
		// pos starts at -1 and is pre-incremented, giving header 0, rider switch 1, tasks 2,
		// wallet 3, contact 4, help 5, terms 6 and share 7. The selectedItem values below rely on
		// this order. With no current user, no rows are added.
		int pos = -1;
		if (user != null) {
			String userName = user.getName();
			// A user without a name gets the edit-profile label in the header instead.
			if (Utils.isEmpty(userName)) userName = getString(R.string.edit_profile);
			navDrawerAdapter.addHeader(++pos, userName, user.getThumbUrl(), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent i = new Intent(BaseActivity.this, EditProfileActivity.class);
					startActivity(i);
					// Profile, tasks and wallet finish this screen so the new one replaces it;
					// settings, help, terms and share do not, so back returns here.
					finish();
				}
			});
    		
			// Rider switch section
			OnDrawerItemClickListener goToSettings = new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent settingsIntent = new Intent(BaseActivity.this, SettingsActivity.class);
					startActivity(settingsIntent);
				}
			};
			// Both variants open settings; only the switch icon differs, showing whether the user
			// is a rider.
			if (Utils.isReallyRider(user)) 
				navDrawerAdapter.addRowWithIcon(++pos, getString(R.string.menu_rider), R.drawable.switch_nav_drawer_on, goToSettings);
			else
				navDrawerAdapter.addRowWithIcon(++pos, getString(R.string.menu_rider), R.drawable.switch_nav_drawer_off, goToSettings);
		
			// Tasks section
    		navDrawerAdapter.addRow(++pos, getString(R.string.tasks_activity), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent i = new Intent(BaseActivity.this, TasksActivity.class);
					i.putExtra(Extras.I_EXTRA_TASKS_NEARBY_LIST, true);
					startActivity(i);
					finish();
				}
    		});
    		
    		// Wallet section
	    	navDrawerAdapter.addRowWithText(++pos, getString(R.string.wallet), user.getAccountBalance() + " " + user.getCurrency(), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent i = new Intent(BaseActivity.this, WalletActivity.class);
					startActivity(i);
					finish();
				}
			});
	    	
	    	// Contact section
	    	navDrawerAdapter.addRow(++pos, getString(R.string.contact_menu), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					// The contact address is not fixed in the app; it is fetched from the server,
					// and the mail chooser opens only if a non-empty email comes back.
					new GetContactEmailTask().execute();
				}
			});
	    	
	    	// Support Center section
	    	navDrawerAdapter.addRow(++pos, getString(R.string.help_menu), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent i = new Intent(Intent.ACTION_VIEW);
	    			i.setData(Uri.parse("http://blog.appsite.example"));
	    			startActivity(i);
				}
			});

	    	// Important links sections
    		navDrawerAdapter.addRow(++pos, getString(R.string.terms_and_conditions), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent i = new Intent(BaseActivity.this, TermsAndConditionsActivity.class);
					startActivity(i);
				}
			});
    		
    		navDrawerAdapter.addRow(++pos, getString(R.string.share_brivovan), new OnDrawerItemClickListener() {
				@Override
				public void OnClick(DrawerItem item) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_description) + "\nhttp://www.appsite.example");
					startActivity(Intent.createChooser(shareIntent, null));	
				}
			});
		}
		
		// Positions map directly to adapter items. When a drawer exists, it is closed first and
		// the item action runs 200 ms later, so a new screen is not started while the drawer is
		// still open. position is final so the delayed runnable can use it.
		navDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				if (navDrawerLayout != null) {
		            navDrawerLayout.closeDrawer(Gravity.LEFT);
		            new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							navDrawerAdapter.getItem(position).onClick();
						}
					}, 200);
				} else {
					navDrawerAdapter.getItem(position).onClick();
				}
			}
		});
		
		// The match is on the exact runtime class, so a subclass of TasksActivity or
		// WalletActivity gets no highlighted row. The indices 2 and 3 are the tasks and wallet
		// rows counted above.
		Class<?> clazz = getClass();
		int selectedItem = -1;
		if (clazz.equals(TasksActivity.class)) selectedItem = 2;
		else if (clazz.equals(WalletActivity.class)) selectedItem = 3;
		if (selectedItem != -1) navDrawerAdapter.selectItem(selectedItem);
		
		navDrawerList.setAdapter(navDrawerAdapter);
		navDrawerAdapter.notifyDataSetChanged();
		
		// ActionBar
		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle is built with 0 for both accessibility description resources; syncState makes
		// its icon match the drawer's current state.
		if (homeDrawerToggle) {
			navDrawerToggle = new ActionBarDrawerToggle(this, navDrawerLayout, 
            		0,
            		0);
			navDrawerLayout.setDrawerListener(navDrawerToggle);
			navDrawerToggle.syncState();
			navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	@Override 
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (navDrawerToggle != null) navDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (navDrawerToggle != null) navDrawerToggle.onConfigurationChanged(newConfig);
    }
	
    /**
     * Lets other code rebuild the drawer, for example after the user's name or balance changes,
     * without waiting for the next resume.
     */
    public void updateNavigationDrawer() {
    	setupNavigationDrawer();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key is always consumed, even when the drawer toggle is off. navDrawerLayout is
		// only assigned in setupNavigationDrawer, which first runs from onResume.
		case KeyEvent.KEYCODE_MENU:
			if (homeDrawerToggle) {
				if (navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					navDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					navDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
	    	return true;
	    default:
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // This registration is paired with the unregister in onPause; both run on every
	    // resume/pause cycle.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    registerReceiver(mReceiver, filter);
	    
	    // Rebuilding here keeps the header, rider switch and wallet balance up to date when
	    // returning from another screen.
	    setupNavigationDrawer();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    if (mReceiver != null)
	    	unregisterReceiver(mReceiver);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        // Home is always consumed. It goes back only when there is no drawer toggle to handle it;
        // otherwise the toggle branch above has already run.
        if (item.getItemId() == android.R.id.home) {
        	if (!homeDrawerToggle || navDrawerToggle == null) {
        		onBackPressed();
        	}
        	return true;
        } else {
    		return super.onOptionsItemSelected(item);
    	}
    }
	
	public void setPageTitle(String title) {
		// An empty title leaves the current action bar title unchanged.
		if (title.length() > 0 && getSupportActionBar() != null)
			getSupportActionBar().setTitle(title);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
        // Flurry runs only when the flurry_logging resource equals "1". onStop checks the same
        // resource, so each session start is paired with an end.
        if (getString(R.string.flurry_logging).equals("1")) {
	        FlurryAgent.setReportLocation(false);
	        FlurryAgent.onStartSession(this, getString(R.string.FLURRY_API_KEY));
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        
        if (getString(R.string.flurry_logging).equals("1"))
        	FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
    	// With the drawer enabled, back first closes an open drawer and only leaves the screen
    	// when the drawer is already closed.
    	if (homeDrawerToggle) {
    		if (navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
    			navDrawerLayout.closeDrawer(Gravity.LEFT);
    		} else {
    			super.onBackPressed();
    		}
    	} else {
    		super.onBackPressed();
    	}
    }
    
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Posts with no parameters. Network errors are logged and give a null result, and a null,
     * empty, failed or malformed reply does nothing visible.
     */
    private class GetContactEmailTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			MyHttpClient http = MyHttpClient.newInstance(BaseActivity.this);
			try {
				result = http.doPost("https://appsite.example/get_contact_info");
			} catch (Exception e) {
				zLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage():"UNKNOWN"), e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject resultObj = new JSONObject(result);
					if (Utils.isSuccess(resultObj)) {
						// getString throws if the key is missing; the catch below logs it, so no
						// mail chooser opens.
						String email = resultObj.getString("email");
						if (!Utils.isEmpty(email)) {
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
							startActivity(Intent.createChooser(emailIntent, ""));
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
