package com.synonix.magiccanvas;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
