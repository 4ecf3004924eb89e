package com.zallanix.imagecleaner;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
