package com.soltelix.android.phonics.ru;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
