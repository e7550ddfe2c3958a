package com.branenex.eredivisepro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
