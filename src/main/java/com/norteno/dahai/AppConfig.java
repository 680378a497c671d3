/*
 * Release build constants with debug tooling and logging off; MainApplication reads DEBUG to
 * decide whether the inspection bridge starts.
 */
package com.norteno.dahai;

public final class AppConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.norteno.dahai";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "guanwang";

    public static final int VERSION_CODE = 10101;

    public static final String VERSION_NAME = "1.1.1";

    public static final boolean ENABLE_LOG = false;

}
