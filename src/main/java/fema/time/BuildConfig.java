package fema.time;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
