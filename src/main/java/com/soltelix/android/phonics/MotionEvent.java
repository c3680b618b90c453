/*
 * Wraps a platform MotionEvent and reaches the multi-pointer methods by reflection, so the class
 * still loads where those methods are missing. A static block looks up the methods once and sets
 * sMultitouch only if all four are found. The index-based getters then either call through
 * reflection or fall back to single-pointer answers.
 */
package com.soltelix.android.phonics;

import java.lang.reflect.Method;

public class MotionEvent {
	
	/**
	 * The action constants share their values with the platform's. ACTION_MASK keeps the low byte
	 * of getAction(), where the action code sits, while higher bits can carry a pointer index.
	 */
	public static final int ACTION_MASK = 0x000000ff;
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_UP = 6;
	
    // --- static -----------------------------------------------------------------------------------------------
	
	private static final Object[] OBJECT_ARRAY = new Object[0];
	/**
	 * Each method stays null unless found; only calls guarded by sMultitouch use them.
	 */
	private static Method sGetPointerCount = null;
    private static Method sGetPointerId = null;
    private static Method sGetX = null;
    private static Method sGetY = null;
    private static boolean sMultitouch;
	
	static {
        // A failure at any lookup leaves sMultitouch false, even if earlier lookups in this block
        // had succeeded.
        try {
                sGetPointerCount = android.view.MotionEvent.class.getMethod("getPointerCount");
                sGetX = android.view.MotionEvent.class.getMethod("getX", Integer.TYPE);
                sGetY = android.view.MotionEvent.class.getMethod("getY", Integer.TYPE);
                sGetPointerId = android.view.MotionEvent.class.getMethod("getPointerId", Integer.TYPE);
                sMultitouch = true;
        } catch (Exception nsme) {
                sMultitouch = false;
        }
	}
    
    private android.view.MotionEvent mEvent = null;
    
    public MotionEvent(android.view.MotionEvent event) {
        mEvent = event;
    }
    
    public int getAction() {
        return mEvent.getAction();
    }
    
    public float getX() {
        return mEvent.getX();
    }
    
    public float getY() {
        return mEvent.getY();
    }
    
    public int getPointerCount() {
        // Without multitouch support the event is reported as having exactly one pointer.
        int count = 1;

        if (sMultitouch) {
                try {
                        count = (Integer) sGetPointerCount.invoke(mEvent, OBJECT_ARRAY);
                } catch (Exception e) {
                        throw new RuntimeException(
                                        "This device doesn't appear to support the multitouch API.  Please call 'getMultitouch()' to decide whether to call this method.",
                                        e);
                }
        }

        return count;
}

    /**
     * Without multitouch the index is ignored and the primary pointer's coordinate is returned.
     */
    public float getX(int index) {
        float x = 0;

        if (sMultitouch) {
                try {
                        x = (Float) sGetX.invoke(mEvent, index);
                } catch (Exception e) {
                        throw new RuntimeException(
                                        "This device doesn't appear to support the multitouch API.  Please call 'getMultitouch()' to decide whether to call this method.",
                                        e);
                }
        } else {
                x = mEvent.getX();
        }

        return x;
    }

    public float getY(int index) {
        float y = 0;

        if (sMultitouch) {
                try {
                        y = (Float) sGetY.invoke(mEvent, index);
                } catch (Exception e) {
                        throw new RuntimeException(
                                        "This device doesn't appear to support the multitouch API.  Please call 'getMultitouch()' to decide whether to call this method.",
                                        e);
                }
        } else {
                y = mEvent.getY();
        }

        return y;
    }

    public int getPointerId(int index) {
        // Without multitouch every index gives pointer id 0, matching the single pointer reported
        // by getPointerCount.
        int id = 0;

        if (sMultitouch) {
                try {
                        id = (Integer) sGetPointerId.invoke(mEvent, index);
                } catch (Exception e) {
                        throw new RuntimeException(
                                        "This device doesn't appear to support the multitouch API.  Please call 'getMultitouch()' to decide whether to call this method.",
                                        e);
                }
        }

        return id;
    }
    
	/**
	 * The method is looked up on each call instead of cached. Any failure, including a missing
	 * method, is swallowed and yields 0, which is the first pointer.
	 */
	public int getActionIndex() {	
	    int result = 0;	    
		
	    try {
	    	Method getActionIndexMethod = android.view.MotionEvent.class.getMethod("getActionIndex");
	    	result = (Integer)getActionIndexMethod.invoke(mEvent, OBJECT_ARRAY);		
		} catch (Exception e) {
			// ignore
		}
	    
		return result;
	}
}
