package quameza.pdvs_;

public final class BuildConfig {
    public static final String APPLICATION_ID = "quameza.pdvs";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 316;
    public static final String VERSION_NAME = "3.1.6";
}
