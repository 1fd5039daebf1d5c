package com.teltalin.mobile.glosbedictionary.aruk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
