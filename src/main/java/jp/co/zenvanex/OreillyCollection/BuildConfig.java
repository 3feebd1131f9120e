package jp.co.zenvanex.OreillyCollection;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
