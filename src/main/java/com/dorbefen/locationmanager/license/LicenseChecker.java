/*
 * Decides whether the app is licensed by hashing a key, the app's package name and fixed text,
 * then comparing the formatted hash, ignoring case, with a string read from the manifest
 * meta-data. buildKey picks the key by probing which marker classes load. verifyLicense tries the
 * full package name first; if the last name segment is in variantSuffixes, it tries again without
 * that segment. Results are kept in static fields, but a failure is kept only for debuggable apps,
 * so other apps re-check on each isValid call. Failures are written to the system log and an
 * ErrorReporter is posted to the main thread.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    /**
     * Class names probed through isClassPresent when buildKey chooses a key.
     */
    private static final String classNameA = Application.decodeString("");
    private static final String classNameB = Application.decodeString("");
    private static final String classNameC = Application.decodeString("");
    private static final String classNameD = Application.decodeString("");
    private static final String classNameE = Application.decodeString("");
    private static final String classNameF = Application.decodeString("");
    private static final String classNameG = Application.decodeString("");
    private static final String classNameH = Application.decodeString("");
    private static final String classNameI = Application.decodeString("");
    private static final String classNameJ = Application.decodeString("");
    private static final String classNameK = Application.decodeString("");
    private static final String classNameL = Application.decodeString("");
    private static final String classNameM = Application.decodeString("");
    private static final String classNameN = Application.decodeString("");
    private static final String classNameO = Application.decodeString("");
    private static final String classNameQ = Application.decodeString("");
    private static final String classNameR = Application.decodeString("");
    private static final String classNameS = Application.decodeString("");
    private static final String classNameT = Application.decodeString("");


    /**
     * Last package-name segments that verifyLicense may strip before its second signature attempt;
     * contains uses equals, so matching is exact and case-sensitive.
     */
    private static final List<String> variantSuffixes = Arrays.asList(Application.decodeString(""), Application.decodeString(""), Application.decodeString(""), Application.decodeString(""), Application.decodeString(""), Application.decodeString(""), Application.decodeString(""));

    /**
     * True once a verifyLicense result may be reused; verifyLicense sets it back to false after a
     * failure on a non-debuggable app, forcing a new check on the next isValid call.
     */
    private static boolean initialized = false;

    /**
     * Set only when readMetaDataKey finds a non-null value and never cleared, so one successful
     * read keeps it true for the life of the process.
     */
    private static boolean metaDataPresent = false;

    /**
     * Last result of verifyLicense; isValid trusts it only together with initialized and
     * metaDataPresent.
     */
    private static boolean cachedResult = false;

    /**
     * Created on first use by getMainHandler and bound to the main looper, so posted reports run
     * on the main thread.
     */
    private static Handler mainHandler;

    /**
     * Only ClassNotFoundException maps to false; Class.forName also initializes a class that
     * loads, and any other error it throws propagates to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The first marker group that loads decides the key, so the order of the branches matters: if
     * both primary and secondary markers are present, the primary key wins. The last branch covers
     * the case where no marker class loads.
     */
    public static String buildKey() {
        // Define key to validate
        String KEY;
        if (hasPrimaryMarkers()) {
            KEY = Application.decodeString("");
        } else if (hasOtherMarkers()) {
            KEY = Application.decodeString("");
        } else if (hasTertiaryMarker()) {
            KEY =  Application.decodeString("");
        } else if (hasSecondaryMarker()) {
            KEY =  Application.decodeString("");
        } else {
            KEY =  Application.decodeString("");
        }
        return KEY;
    }

    private static boolean hasPrimaryMarkers() {
        return isClassPresent(classNameT) || isClassPresent(classNameB);
    }

    private static boolean hasTertiaryMarker() {
        return isClassPresent(classNameK) || isClassPresent(classNameS);
    }

    private static boolean hasSecondaryMarker() {
        return isClassPresent(classNameA);
    }

    /**
     * Unlike the other probes, this one decodes its class names on every call instead of reading
     * fields.
     */
    private static boolean hasOtherMarkers() {
        return isClassPresent(Application.decodeString("")) || isClassPresent(Application.decodeString(""));
    }

    /**
     * Returns the value of the first present key of two meta-data keys. It returns null when the
     * bundle or both keys are missing, or when the value is not a string. A missing package is
     * reported through reportFailure and also gives null.
     */
    private static String readMetaDataKey(Context ctx) {
        String metaDataValue = null;

        try {
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;

            if (metaData == null) {
                return null;
            }

            // The first key takes precedence; the second is read only when the first is absent.
            if (metaData.containsKey(Application.decodeString(""))) {
                metaDataValue = metaData.getString(Application.decodeString(""));
            } else if (metaData.containsKey(Application.decodeString(""))) {
                metaDataValue = metaData.getString(Application.decodeString(""));
            }

            if (metaDataValue != null) {
                metaDataPresent = true;
            } else {
                return null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            reportFailure(ctx, Application.decodeString(""), e.getMessage());
        }

        return metaDataValue;
    }

    /**
     * Puts delim only between elements: ["a","b","c"] joined with ";" gives "a;b;c", and an empty
     * list gives an empty string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (first) {
                first = false;
            } else {
                sb.append(delim);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Builds a boxed message with TSLog helpers and adds an extra row for debuggable apps. It
     * writes the message to the system log, then posts an ErrorReporter, so the report runs on the
     * main thread whatever thread calls this.
     */
    private static void reportFailure(Context ctx, String message, String details) {
        StringBuffer sb = new StringBuffer();

        String packageName = ctx.getPackageName();

        sb.append(TSLog.header(message + Application.decodeString("") + packageName));
        sb.append(TSLog.boxRow(details));
        if (isDebuggable(ctx)) {
            sb.append(TSLog.boxRow(Application.decodeString("")));
        }
        sb.append(Application.decodeString(""));
        // Log with the system logger as well
        Log.e(Application.decodeString(""), sb.toString());
        // Report on the main thread
        getMainHandler().post(new ErrorReporter(ctx, message, details));
    }

    private static void markChecked() {
        initialized = true;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Reads an int field of ApplicationInfo by reflection and tests it as a bit mask against the
     * app's flags. For example, flags 0b0110 with mask 0b0010 give true. Any lookup or reflection
     * failure gives false.
     */
    private static boolean isDebuggable(Context ctx) {
        String packageName = ctx.getPackageName();
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                flagField.getInt(flagField);

                int flagDebuggable = ai.flags;
                int flagDebuggableConstant = flagField.getInt(flagField);

                return (flagDebuggable & flagDebuggableConstant) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
        return false;
    }

    /**
     * Loads a class by decoded name and calls a method taking a String to get an object. It then
     * calls a method taking byte[] on that object, passing the value's bytes in a decoded charset.
     * Any failure is logged and gives null, so callers must handle null.
     */
    private static byte[] hashBytes(String value) {
        try {
            // Looked up by reflection
            Class<?> cls = Class.forName(Application.decodeString(""));
            Method getMethod = cls.getMethod(Application.decodeString(""), new Class[]{String.class});
            Method digestMethod = cls.getMethod(Application.decodeString(""), new Class[]{byte[].class});

            Object digest = getMethod.invoke(cls, Application.decodeString(""));
            return (byte[]) digestMethod.invoke(digest, value.getBytes(Application.decodeString("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        }
        return null;
    }

    /**
     * Formats the hash as a positive BigInteger with a width of twice its byte count; a 32-byte
     * hash, for example, gives width 64. A null hash always fails the check.
     */
    private static boolean verifySignature(String pkgName, String key, String signature) {
        byte[] hash = hashBytes(key + Application.decodeString("") + pkgName + Application.decodeString("") + Application.decodeString(""));
        if (hash != null) {
            // Compare the formatted hash with the signature.
            String hashStr = String.format(Application.decodeString("") + (hash.length * 2) + Application.decodeString(""), new BigInteger(1, hash));
            return hashStr.equalsIgnoreCase(signature);
        }
        return false;
    }


    /**
     * markChecked runs before any validation, so a debuggable app keeps even a failed result,
     * while both failure paths clear initialized again for other apps. Returns true on the first
     * matching attempt.
     */
    private static boolean verifyLicense(Context context) {
        // Define key to validate
        String KEY = buildKey();

        // Retrieve app's package name
        String pkgName = context.getPackageName();

        // Read the meta-data from the manifest
        String signature = readMetaDataKey(context);
        boolean isDebuggable = isDebuggable(context);

        markChecked();

        // Meta key missing.
        if (signature == null) {
            reportFailure(context, Application.decodeString(""), Application.decodeString(""));
            // Do not cache a failure unless the app is debuggable.
            if (!isDebuggable) {
                LicenseChecker.initialized = false;
            }
            return false;
        }

        try {
            // Verify the signature, first try with full package name.
            if (verifySignature(pkgName, KEY, signature)) {
                return true;
            }

            // Splits app's package name into parts.
            String[] parts = pkgName.split(Application.decodeString(""));

            // Get the last part and check in variants list
            String variant = parts[parts.length - 1];

            // A second attempt happens only for a listed suffix: parts [a, b, c, s] with s listed
            // become [a, b, c] and are rejoined into the name to hash.
            if (variantSuffixes.contains(variant)) {

                // Remove variant from parts
                parts = Arrays.copyOf(parts, parts.length - 1);

                pkgName = join(Arrays.asList(parts), Application.decodeString(""));

                // Check signature again without the last package part.
                if (verifySignature(pkgName, KEY, signature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            String message = TSLog.error(Application.decodeString("") + e.getMessage());
            Log.e(Application.decodeString(""), message);
        }

        String details = Application.decodeString("") + signature;
        // Hash didn't match
        reportFailure(context, Application.decodeString(""), details);
        // Do not cache a failure unless the app is debuggable.
        if (!isDebuggable) {
            LicenseChecker.initialized = false;
        }
        return false;
    }

    /**
     * Runs the check for its caching and reporting side effects and discards the result.
     */
    public static void check(Context ctx) {
        isValid(ctx);
    }

    /**
     * Apps that are not debuggable must have all three flags set. Because their failures clear
     * initialized, verifyLicense runs on each call until it succeeds, and after that the cached
     * result is reused.
     */
    public static boolean isValid(Context ctx) {
        if (!initialized) {
            cachedResult = verifyLicense(ctx);
        }
        // Bypassing the KEY for debug version
        return isDebuggable(ctx) || (initialized && cachedResult && metaDataPresent);
    }
}
