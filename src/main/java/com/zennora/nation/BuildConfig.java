package com.zennora.nation;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
