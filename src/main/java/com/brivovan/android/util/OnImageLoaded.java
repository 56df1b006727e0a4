/*
 * Callback pair: onImageLoaded delivers a Bitmap, and onCanceled carries no data.
 */
package com.brivovan.android.util;

import android.graphics.Bitmap;

public interface OnImageLoaded {
	void onImageLoaded(Bitmap bitmap);
	void onCanceled();
}
