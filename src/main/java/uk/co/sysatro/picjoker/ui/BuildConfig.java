package uk.co.sysatro.picjoker.ui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
