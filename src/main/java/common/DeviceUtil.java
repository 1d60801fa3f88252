package common;

import android.os.Build;

/** Facts about the device the app runs on. */
public final class DeviceUtil {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    private DeviceUtil() {
    }
}
