package com.fennotix.messenger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
