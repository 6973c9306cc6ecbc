package com.cyridor.reactnativepassenger.maps.marker;

import android.graphics.Bitmap;

/**
 * Icon of a marker by its id; null while none is available (yet).
 */
public interface BitmapProvider {
    /**
     * Callers must expect null until the icon is available.
     */
    Bitmap getBitmap(String id);
}
