/*
 * Decides whether a plugin is active, and loads plugin classes by reflection. isActive reads an
 * event id from TSConfig and maps it to a plugin name. verifyPackage then compares a hash of that
 * name and the app's package name with a meta-data value stored under the same name. If that
 * fails, hasBypassFlag can still mark the plugin active. The result is kept in active, so once it
 * is true no further checks run. loadPlugins maps each event id in a JSON object to a class name,
 * calls a static factory on that class with the Context, then calls a no-arg method on the object
 * it returns.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for verifying and loading plugins.
 *
 */
public class PluginLoader {

    /**
     * Lazily created single instance, filled by createInstance on the first getInstance call.
     */
    private static PluginLoader instance;

    // Plugin event-ids.
    public static final int EVENT_PLUGIN = 1;

    private static final String RESERVED_KEY = Application.Jomajvbv("");
    private static final String RESERVED_NAME = Application.Jomajvbv("");
    private static final String RESERVED_VALUE = Application.Jomajvbv("");

    // Plugin class names keyed by event-id.
    private static final Map<Integer, String> pluginNames = new HashMap<>();
    static {
        pluginNames.put(EVENT_PLUGIN, Application.Jomajvbv(""));
    }

    /**
     * Package-name tails that verifyPackage may drop before a second hash attempt, so one stored
     * hash can also match a package whose last segment is one of these.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.Jomajvbv(""),
            Application.Jomajvbv(""),
            Application.Jomajvbv(""),

            Application.Jomajvbv(""),
            Application.Jomajvbv(""),

            Application.Jomajvbv(""),

            Application.Jomajvbv("")
    );

    // Is plugin active?
    private Boolean active = false;
    // Cached result of hasBypassFlag().
    private Boolean bypassFlagSet = null;

    public static PluginLoader getInstance() {
        // The quick unsynchronized test comes first; only a null instance goes through the
        // synchronized createInstance, which tests again so a second caller keeps the first
        // object.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Attempt to read a string from the application meta-data
     */
    private String getMetaData(Context context, String key) {
        ApplicationInfo appInfo;
        try {
            // GET_META_DATA is required here; without it metaData stays null and every lookup
            // would return null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // An app with no meta-data at all yields null rather than an exception, and callers treat
        // null as a missing hash.
        if (appInfo.metaData == null) return null;
        String value = appInfo.metaData.getString(key);
        if (value == null) return null;
        return value;
    }

    /**
     * Puts the separator only between items, e.g. ["a","b","c"] with "/" gives "a/b/c"; an empty
     * list gives an empty string.
     */
    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String str : list) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(separator);
            }
            sb.append(str);
        }
        return sb.toString();
    }
    private void logError(String subject, String detail) {
        TSLog.logger.error(TSLog.error(
                subject + Application.Jomajvbv("") + detail
        ));
    }
    /**
     * Compare the hash of the plugin name and packageName with validateHash
     */
    private boolean verifyHash(String packageName, String pluginName, String validateHash) {
        MessageDigest md;
        try {
            // If the digest algorithm is unavailable, the failure is logged and counts as a
            // mismatch; nothing is thrown to the caller.
            md = MessageDigest.getInstance(Application.Jomajvbv("") );
        } catch (Exception e) {
            logError(Application.Jomajvbv("") + pluginName, packageName);
            return false;
        }
        // The hashed text is the plugin name, then the package name, with fixed strings between
        // and after them, so changing any part changes every expected hash.
        String message = pluginName + Application.Jomajvbv("") + packageName + Application.Jomajvbv("") + Application.Jomajvbv("");        
        try {
            byte[] digestBytes = md.digest(message.getBytes(Application.Jomajvbv("")));
            // The width is twice the digest length, e.g. 32 bytes give 64, and it is placed inside
            // the format pattern; BigInteger(1, ...) reads the digest as a non-negative number.
            int capacity = 2 * digestBytes.length;
            String sign = String.format(Application.Jomajvbv("") + capacity + Application.Jomajvbv(""), new BigInteger(1, digestBytes));
            // Case is ignored, so a stored hash in upper or lower case matches the same digest.
            if (sign.equalsIgnoreCase(validateHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.Jomajvbv("") ));
        }
        return false;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Load a plugin by invoking its static factory method with the Context, then a no-arg method
     * on the returned object, using reflection
     *
     * @param context
     * @param className
     */
    private void loadPlugin(Context context, String className) {
        Class<?> clazz;
        try {
            // Any exception from the reflection steps is only written to the Android log, so a
            // missing or broken plugin does not reach the caller; a null className from an unknown
            // event ends in the general catch.
            clazz = Class.forName(className);
            String factoryMethodName = Application.Jomajvbv("");
            Method factoryMethod = clazz.getMethod(factoryMethodName, new Class<?>[] { Context.class } );
            String instanceMethodName = Application.Jomajvbv("");        
            Method instanceMethod = clazz.getMethod(instanceMethodName, new Class<?>[] {} );
            // For a static factory the receiver argument is ignored; the object the factory
            // returns is the target of the no-arg call.
            instanceMethod.invoke(factoryMethod.invoke(clazz, new Object[] { context } ));
        } catch (ClassNotFoundException e) {
            Log.e(Application.Jomajvbv(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.Jomajvbv(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.Jomajvbv(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.Jomajvbv(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.Jomajvbv(""), e.toString());
        }
    }

    // Whether the application's flags contain the flag named by a static ApplicationInfo field.
    private boolean hasBypassFlag(Context ctx)
    {
        // The answer is cached after the first call, including false, so later calls skip the
        // reflection and the package lookup.
        if (bypassFlagSet != null) return bypassFlagSet;
        boolean bypassFlagSet = false;

        String packageName = ctx.getPackageName();
        try {
            // The flag constant is looked up by name on ApplicationInfo; if the field is absent,
            // the error is logged and the result stays false.
            Field field = ApplicationInfo.class.getDeclaredField(Application.Jomajvbv(""));

            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            int flags = field.getInt(field);
            // True when any bit of the constant is also set in the app's flags.
            bypassFlagSet =  0 != ( ai.flags & flags );
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Stored even when a lookup failed, so a failed lookup is not retried.
        this.bypassFlagSet = bypassFlagSet;
        return bypassFlagSet;
    }

    /**
     * Ensure that our meta-data content-hash matches the calculated hash of the package name.
     * @param context Application context
     * @param pluginName the name of the plugin
     * @return whether the stored hash matches the calculated hash for the package
     */
    private boolean verifyPackage(Context context, String pluginName) {
        String packageName = context.getPackageName();
        // The meta-data key is the plugin name itself, and its value is the expected hash.
        String validateHash = getMetaData(context, pluginName);
        if (validateHash == null) {
            // Validate hash not found in meta-data.
            logError(Application.Jomajvbv("") + pluginName, Application.Jomajvbv("") + pluginName + Application.Jomajvbv(""));
            return false;
        }
        try {
            if (verifyHash(packageName, pluginName, validateHash))  return true;
            // Retry without the last package-name segment if it is a known suffix.
            String[] nameParts = packageName.split(Application.Jomajvbv("") );
            String tail = nameParts[nameParts.length-1]; 
            if (knownSuffixes.contains(tail)) {
                List<String> sub = Arrays.asList(Arrays.copyOf(nameParts, nameParts.length-1));
                packageName = join(sub, Application.Jomajvbv("") );
                if (verifyHash(packageName, pluginName, validateHash)) return true;
            }
        } catch (Exception e) {
            // Any exception during the retry is logged and falls through to the failure path
            // below.
            TSLog.logger.error(TSLog.error(Application.Jomajvbv("")));
        }
        // If the retry ran, packageName is now the shortened name, so the log shows the last name
        // that was tried.
        logError(Application.Jomajvbv("") + pluginName,packageName);
        return false;
    }

    /**
     * Handles a plugin event
     * @param event
     */
    public void onPluginEvent(Context context, int event) {
        switch (event) {
            case EVENT_PLUGIN:
                // Stores a value for EVENT_PLUGIN in TSConfig, then re-runs isActive, which does
                // nothing new if active is already true; its boolean result is dropped.
                TSConfig.getInstance(context).setPluginForEvent(PluginLoader.EVENT_PLUGIN, Application.Jomajvbv("") );
                isActive(context);
                break;
        }
    }

    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> it = plugins.keys();

        while (it.hasNext()) {
            String key = it.next();
            try {
                // Each value must be an int event id; a value that is not an int is logged and
                // skipped, and the loop goes on with the next key.
                int event = plugins.getInt(key);
                loadPlugin(context, pluginNames.get(event));

            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isActive(Context context) {
        // Once active is true the method returns at once; a false result is checked again on every
        // call, though hasBypassFlag caches its own part.
        if (!active) {
            int event = TSConfig.getInstance(context).getPluginForEvent(Application.Jomajvbv(""));
            // Zero or a negative id means no plugin is set, so only the bypass check can make the
            // plugin active.
            if (event > 0) {
                String pluginName = null;
                switch (event) {
                    case EVENT_PLUGIN:
                        pluginName = Application.Jomajvbv("");
                        break;
                }        
                // An event id other than EVENT_PLUGIN leaves pluginName null, and package
                // verification is skipped.
                if (null != pluginName) {
                    active = verifyPackage(context, pluginName);
                }
            }
            if (!active) {
                if (hasBypassFlag(context)) {
                    active = true;
                }
            }
        }
        return active;
    }
}
