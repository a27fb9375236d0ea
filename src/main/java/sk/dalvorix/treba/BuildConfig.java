package sk.dalvorix.treba;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
