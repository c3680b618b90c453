/*
 * Builds a drawable name from a base name plus a suffix chosen by the screen's longest side, then
 * resolves it to an R.drawable id by reflection at run time.
 */
package com.soltelix.android.phonics.util;

import android.content.res.Resources;

import com.soltelix.android.phonics.ru.R;

public final class DrawableUtils {

  private DrawableUtils() {
  }


  private static String getDrawableResolutionSuffix(Resources res) {
    // Picks the drawable name suffix matching the longest side of the screen.
    int width = res.getDisplayMetrics().widthPixels;
    int height = res.getDisplayMetrics().heightPixels;    

    int screenSize = Math.max(height, width);
    // Checked before the range tests, since 854 would otherwise fall into the 800 band; 854x480
    // gives _854x480, 900x480 gives _800x480.
    if (screenSize == 854) {
      return "_854x480";
    }
    if (screenSize >= 1280) {
      return "_1280x752";
    }
    if (screenSize >= 1024) {
      return "_1024x600";
    }
    if (screenSize >= 800) {
      return "_800x480";
    }
    return "_480x320";
  }


  public static int getDrawableResourceByResolution(Resources res, String name) {
    return getDrawableResource(name + getDrawableResolutionSuffix(res));
  }

  
  public static int getDrawableResource(String name) {
    try {
      // A missing field or any reflection failure becomes an unchecked RuntimeException.
      return R.drawable.class.getField(name).getInt(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


}
