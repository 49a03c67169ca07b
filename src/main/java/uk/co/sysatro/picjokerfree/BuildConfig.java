package uk.co.sysatro.picjokerfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
