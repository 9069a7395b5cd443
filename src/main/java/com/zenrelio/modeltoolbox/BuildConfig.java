package com.zenrelio.modeltoolbox;

// Auto-generated file. Do not modify!
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
