package com.prirovan.connector.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * In order to allow elegant access to standardized device information irrespective of the increasing number of devices
 * and many times only semi standard ways to access those information, this class provides central gateway to device
 * specific information. Some information depend on certain permissions and corresponding checks must be made before
 * calling corresponding methods. Requested permission will only be granted if also specified in the AndroidManifest.xml
 * of every application.
 */
public final class DeviceDataUtil {
    
    /**
     * Possible permissions of a device. Permissions need to be set in Android manifest in order to be
     * allowed.
     */
    public enum DevicePermission {
        /** Permission for phone related information. */
        READ_PHONE(0, "android.permission.READ_PHONE_STATE")
        ;
        /**
         * The rank passed to the constructor is dropped; only this tag is kept.
         */
        private String permissionTag;
        
        /**
         * Constructor to enforce each permission has a tag. 
         * 
         * @param rank is some kind of rank of permission. At the moment not used.
         * @param permissionTag unique tag (name) of permission
         */
        private DevicePermission(final int rank, final String permissionTag) {
            this.permissionTag = permissionTag;
        }
        
        /** Tag name of permission. */
        public final String getPermissionTag() {
            return permissionTag;
        }
    }
    
    /** hide constructor of utility class. */
    private DeviceDataUtil() {
        //private constructor
    }
    
    /**
     * Returns the telephony device ID if permission is granted. Otherwise random UUID.
     * 
     * @return the device id, or a random UUID if no permission is granted or no id is available.
     */
    public static String generateDeviceId(final Context context) {
        String id = null;
        // The permission is checked first because getDeviceId requires READ_PHONE_STATE and throws
        // a SecurityException without it.
        if (hasPermission(context, DevicePermission.READ_PHONE)) {
            final TelephonyManager telephony = 
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Can return null, for example on devices without telephony, which is handled below.
            try {
                id = telephony.getDeviceId();
            } catch (SecurityException e) {
                // From Android 10 on only privileged apps may read it, even with the permission.
            }
        }
        
        // The fallback is new on each call, so the id is not stable across calls or installs
        // unless the caller stores it.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }
    
    /**
     * Device class is simply used to detect if user device is a Smartphone or a tablet.
     * 
     * @return device class of 'tablet' or 'smartphone'.
     */
    public static String generateDeviceClass(final Context context) {
        return isTablet(context) ? "tablet" : "smartphone";
    }
    
    /**
     * The operation system of a device as tag.
     * 
     * @return OS type of device. At the moment always "android"
     */
    public static String generateOsType() {
        return "android";
    }
    
    /**
     * Android API level of the device as string.
     */
    public static String generateAndroidApiLevel() {
        // Example: the API level 21 becomes "21".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Name of the device. In case of Android platform this is "manufacturer".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }
    
    /**
     * Build display identifier of the device.
     */
    public static String getDeviceVersion() {
        return Build.DISPLAY;
    }
    
    /**
     * Display name naming of the device. like "Galaxy SII" for example.
     */
    public static String getDeviceDisplayName() {
        return Build.MODEL;
    }
    
    /**
     * Checking for a permission it must be contained in the Android manifest of your app.
     * By invoking this method it will will check at runtime if permission has been granted.
     * 
     * @param context the application context.
     * @param permission as stated in AndroidManifest.xml
     * @return true if permission is granted.
     */
    public static boolean hasPermission(final Context context, final DevicePermission permission) {
        // Checks both the calling process and this one; a permission not declared in the manifest
        // is never granted.
        return context.checkCallingOrSelfPermission(permission.getPermissionTag()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param context application context to have access to resources.
     * @return information regarding of screen width.
     */
    public static int getScreenWidth(Context context) {
        // Pixels of the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @param context application context to have access to resources.
     * @return information regarding of screen height.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @param context application context to have access to resources.
     * @return information regarding horizontal dpi.
     */
    public static float getScreenDpiX(Context context) {
        return context.getResources().getDisplayMetrics().xdpi;
    }

    /**
     * @param context application context to have access to resources.
     * @return information regarding vertical dpi.
     */
    public static float getScreenDpiY(Context context) {
        return context.getResources().getDisplayMetrics().ydpi;
    }

    /**
     * @param context application context to have access to resources.
     * @return information regarding device, whether or not it is Android Phone (which is practically not tablet).
     */
    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * @param context application context to have access to resources.
     * @return true if device is tablet, false if phone.
     */
    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE count as tablet, while SMALL,
        // NORMAL and UNDEFINED count as phone.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
