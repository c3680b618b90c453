package com.cybezo.android.utility;

import android.os.Debug;

public class Utility {

    /**
     * Bytes that a new bitmap may still take, sort of: the heap limit less what the Java heap and
     * the native heap already hold.
     */
    public static long GetNativeMemoryAvailableSortOf(){
        final Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) - Debug.getNativeHeapAllocatedSize();
    }
}
