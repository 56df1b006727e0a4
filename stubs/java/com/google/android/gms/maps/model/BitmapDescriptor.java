// Stand-in for Google Maps' BitmapDescriptor: the image a marker is shown with, either a bitmap or
// a drawable resource. The stand-in map draws nothing, so it is only kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
