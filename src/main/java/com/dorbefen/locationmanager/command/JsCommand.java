/*
 * Accepts command arrays, turns each into an instance holding a name and an optional argument, and
 * runs them strictly one at a time. enqueue adds instances to the shared static queue under its
 * lock and, if no drain is in progress, calls processNext. processNext removes the head and hands
 * it to the BackgroundGeolocation thread pool through execute, where run dispatches on the name to
 * a private handler. Each handler reports through the Callback supplied by processNext, and both
 * its success and failure branches call processNext again, so a command starts only after the
 * previous one has reported. The draining flag is cleared once the queue is found empty, which
 * lets a later enqueue start a new chain.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues command arrays and runs them one after another on the background thread pool.
 */
public class JsCommand implements Runnable {
    public static final String TAG = Application.decodeString("");

    private static final String PREFIX = Application.decodeString("");

    /**
     * Shared by all instances and guarded by synchronizing on the list itself in both enqueue and
     * processNext.
     */
    private static final List<JsCommand> queue   = new ArrayList<>();
    /**
     * True while a processNext chain is running; the compareAndSet in enqueue lets only one caller
     * start a chain.
     */
    private static final AtomicBoolean draining  = new AtomicBoolean(false);

    /**
     * Set by execute just before submission and held weakly, so a queued command does not keep the
     * Context alive; getContext turns a collected Context into a command failure.
     */
    private WeakReference<Context> contextRef;
    /**
     * Supplied by processNext; the queue moves on only when a handler, or run on its behalf, calls
     * this.
     */
    private Callback callback;

    private String command;
    /**
     * Stays null when the array holds only the name, so handlers that need it fail in
     * checkArgType, except removeGeofences, which substitutes an empty array.
     */
    private Object argument = null;

    interface Callback {
        void onSuccess();
        void onFailure(CommandException error);
    }

    /**
     * toString puts fixed text before the message, and that combined string is what processNext
     * and queueCommand log.
     */
    class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.decodeString("") + message;
        }
    }

    /**
     * Adds a single geofence.
     */
    private void addGeofence() throws CommandException {
        // Requires exactly a JSONObject; the geofence is added synchronously, so success is
        // reported as soon as addGeofence returns.
        this.checkArgType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * A malformed array, such as an empty one, is logged and dropped, while the other arrays in
     * the same batch are still queued.
     */
    private static void queueCommand(JSONArray params) {
        try {
            JsCommand command = new JsCommand(params);
            queue.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Adds multiple geofences with strict error-checking.
     */
    private void addGeofences() throws CommandException {
        this.checkArgType(JSONArray.class);
        JSONArray params = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();

        // All or nothing: every entry is built before anything reaches the library. With two
        // entries where the second fails to build, onFailure fires and neither geofence is added.
        for (int i=0;i<params.length();i++) {
            try {
                geofences.add(buildGeofence(params.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }

        // Completion is reported later from the library callback, not when addGeofences returns.
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Builds a TSGeofence from its JSON description.
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        // Every key is optional; an absent key leaves the builder's default, and build() decides
        // which gaps are errors by throwing TSGeofence.Exception.
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (params.has(Application.decodeString(""))) {
            builder.setIdentifier(params.getString(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setLatitude(params.getDouble(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setLongitude(params.getDouble(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            // JSON numbers are read as double and narrowed to float for the radius.
            builder.setRadius((float) params.getDouble(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            // The raw value is cast directly, so it must be stored as a Boolean; the string
            // conversion that getBoolean applies is not used here.
            builder.setNotifyOnEntry((boolean) params.get(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnExit((boolean) params.get(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnDwell((boolean) params.get(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setLoiteringDelay(params.getInt(Application.decodeString("")));
        }

        if (params.has(Application.decodeString(""))) {
            builder.setExtras(params.getJSONObject(Application.decodeString("")));
        }

        return builder.build();
    }

    /**
     * Reads the command name and its optional argument.
     */
    private JsCommand(JSONArray params) throws CommandException {
        try {
            // Index 0 is the command name; on an empty array getString throws, which becomes a
            // CommandException.
            command = params.getString(0);
            if (params.length() > 1) {
                // Only index 1 is read as the argument; any later elements are ignored.
                argument = params.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decodeString(""));
        }
    }

    /**
     * Shortcut to change pace.
     */
    private void changePace() throws CommandException {
        // JSON true and false arrive as Boolean, so the exact-class check accepts them.
        this.checkArgType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean willChange = (boolean) argument;

        // If the current moving state already matches, success is reported without calling the
        // library; for example, isMoving true and argument true reports success immediately.
        if (config.getIsMoving() != willChange) {
            bgGeo.changePace(willChange, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgGeo            = BackgroundGeolocation.getInstance(getContext());
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Handlers call this after their argument check, so a collected Context surfaces as a
     * CommandException that run reports as a failure.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decodeString(""));
        }
        return context;
    }

    /**
     * Remove a geofence from monitoring which was defined by only a single 'identifier' string.
     */
    private void removeGeofence() throws CommandException {
        this.checkArgType(String.class);
        Context context  = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Remove a collection of geofences
     */
    private void removeGeofences() throws CommandException {
        // A missing argument is treated as an empty list rather than as an error.
        if (argument == null) {
            argument = new JSONArray();
        }
        this.checkArgType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray arg = (JSONArray) argument;
            int len = arg.length();

            for (int i=0;i<len;i++) {
                // Each element is converted to its string form, so a numeric identifier 5 becomes
                // "5".
                identifiers.add(arg.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Upload the current logfile.
     */
    private void uploadLog() throws CommandException {
        this.checkArgType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void updateConfig() throws CommandException {
        this.checkArgType(JSONObject.class);
        JSONObject config = (JSONObject) argument;
        // The config update is synchronous, so success follows directly.
        TSConfig.getInstance(getContext()).updateWithJSONObject(config);
        callback.onSuccess();
    }

    private void stop() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void startTracking(final int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean isEnabled = config.getEnabled();
        // Read before setTrackingMode overwrites the stored mode, otherwise the comparison would
        // always be false.
        boolean willChangeMode = (config.getTrackingMode() != mode);

        // Set the tracking mode.
        config.setTrackingMode(mode);

        // Success is reported when a location arrives; a failure carries the integer error code
        // converted to text.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer error) {
                callback.onFailure(new CommandException(error.toString()));
            }
        };

        // The mode is switched in place only when tracking is already enabled and the mode
        // differs; for example, enabled with a different stored mode uses changeTrackingMode,
        // while disabled tracking always goes through start.
        if (willChangeMode && isEnabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Matches the exact runtime class, so subclasses are rejected and a numeric argument sent
     * where a String is expected fails.
     */
    private void checkArgType(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.decodeString("") + clazz + Application.decodeString(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(command + Application.decodeString("") + clazz + Application.decodeString("") + argument.getClass().toString());
        }
    }

    /**
     * Runs under the queue lock and only submits the head to the thread pool; the callback
     * re-enters from a pool thread when that command reports. A failure is logged and the chain
     * continues, so one bad command does not block later ones.
     */
    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                // Cleared while holding the lock that enqueue uses to add, so an enqueue that adds
                // after this check finds the flag false and starts a new chain.
                draining.set(false);
                return;
            }
            JsCommand command = queue.remove(0);

            command.execute(context, new Callback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }

                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.decodeString("")), e);
                    processNext(context);
                }
            });
        }
    }

    // Public Methods
    @Override
    public void run() {
        // Logs the name and argument of each command before it is dispatched.
        TSLog.logger.info(Application.decodeString("") + command + Application.decodeString("") + argument + Application.decodeString(""));

        try {
            // Names match case-insensitively; an unrecognised name falls through to a failure,
            // which still advances the queue.
            if (command.equalsIgnoreCase(Application.decodeString(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                startTracking(TSConfig.TRACKING_MODE_LOCATION);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                startTracking(0);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.decodeString("") + command));
            }
        } catch (CommandException e) {
            // Exceptions thrown by a handler before it hands off to the library become failures,
            // so the chain still advances.
            callback.onFailure(e);
        }
    }

    /**
     * Enqueue an array of JS commands.
     * @param commands a single command array or an array of command arrays
     */
    public static void enqueue(Context context, JSONArray commands) {
        synchronized (queue) {
            try {
                // The shape is chosen by the first element's type: for ["a", 1] the whole array is
                // one command, while [["a"], ["b", true]] queues two. An empty array makes get(0)
                // throw, which is logged and queues nothing.
                if (commands.get(0).getClass() == JSONArray.class) {
                    int len = commands.length();
                    for (int i = 0; i < len; i++) {
                        // If a later element is not an array, getJSONArray throws and the
                        // remaining elements are skipped, but the commands already added stay
                        // queued.
                        queueCommand(commands.getJSONArray(i));
                    }
                } else {
                    queueCommand(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + e.getMessage()));
            }
        }
        // Runs outside the lock; only the caller that flips the flag from false to true starts
        // processing, and other callers rely on the chain already running.
        if (draining.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Executes the command on the shared thread pool.
     * @param context
     * @param callback
     */
    private void execute(Context context, Callback callback) {
        // The same Context is passed on to later commands through processNext.
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        // run executes on a pool thread, so the handlers and their callbacks do not run on the
        // caller's thread.
        BackgroundGeolocation.getThreadPool().execute(this);
    }
}
