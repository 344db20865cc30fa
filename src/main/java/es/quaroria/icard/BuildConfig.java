package es.quaroria.icard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
