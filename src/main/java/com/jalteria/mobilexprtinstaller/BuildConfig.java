package com.jalteria.mobilexprtinstaller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
