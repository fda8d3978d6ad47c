/*
 * The device's Android API level, read once when the class loads.
 */
package bef.rest.befrest.utils;

import android.os.Build;

public class SDKConst {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
