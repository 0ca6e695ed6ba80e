package com.jalnorio.jpushdemo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
