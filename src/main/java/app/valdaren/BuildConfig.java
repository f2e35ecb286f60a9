package app.valdaren;

/**
 * BuildConfig para Pi Store
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.pimovil.valdaren";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10001;
    public static final String VERSION_NAME = "1.0.1";

    // URL base de la tienda
    public static final String STORE_BASE_URL = "https://store.example";
}
