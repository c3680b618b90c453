package com.cybezo.android.utility;

import android.graphics.Bitmap;

public class BitmapUtility {

    /**
     * Frees the pixels now instead of at the next collection.
     */
    public static void Release(Bitmap bitmap){
        bitmap.recycle();
    }
}
