package com.elsazo.musica;

/**
 * Constantes de compilación visibles al resto del código de la app.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elsazo.musica";
    public static final String BUILD_TYPE = "release";
    public static final String SERVIDOR = "http://203.0.113.10:8091";
    public static final String VERSION_NAME = "1.4.0";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10;
}
