package com.brivovan.android.util;

import android.content.Context;
import android.provider.Settings;

import com.brivovan.android.object.SimpleLocation;

/**
 * Location helpers: choosing the better of two fixes, and reading the mock-location setting.
 */
public class LocationUtils {

	private static final long TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Whether candidate should replace current. Any fix beats an empty current location (no time
	 * and no provider). Otherwise a fix more than two minutes newer wins and one more than two
	 * minutes older loses; in between, the more accurate one wins, a newer one that is not less
	 * accurate wins, and a newer one from the same provider wins unless it is over 200 m less
	 * accurate.
	 */
	public static boolean isBetterLocation(SimpleLocation candidate, SimpleLocation current) {
		if (current == null || (current.getTime() == 0 && current.getProvider() == null)) {
			return true;
		}

		long timeDelta = candidate.getTime() - current.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = candidate.getProvider() == null
				? current.getProvider() == null
				: candidate.getProvider().equals(current.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Whether "allow mock locations" is on ("1"); "0" or no value means off.
	 */
	public static boolean isMockSettingsON(Context context) {
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}
}
