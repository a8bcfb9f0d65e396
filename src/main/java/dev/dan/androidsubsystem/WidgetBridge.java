/*
 * Keeps the app's desktop widgets: one shared AppWidgetHost, a list of widget records stored as a
 * JSON array in private preferences, and per-id state reported by host activities. Callers create,
 * list, resize, configure and delete widgets through the static methods. Each of these takes LOCK,
 * checks sizes and ownership, updates the stored list and the host's ids together, and then
 * notifies observers of WIDGETS_URI. startListening and stopListening must be called in matched
 * pairs. The host is built lazily from the application context, and weak references record which
 * activity created each view and which one is in front.
 */
package dev.dan.androidsubsystem;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.SizeF;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetBridge {
    private WidgetBridge() {
    }

    /**
     * Fixed id passed to AppWidgetHost; ownsId and instances compare the ids allocated under it
     * against the stored records.
     */
    public static final int HOST_ID = 0x4145524F;
    /**
     * changed() notifies observers of this URI after each change to the records or to the activity
     * state.
     */
    public static final Uri WIDGETS_URI = Uri.parse("content://dev.dan.androidsubsystem.bridge/widgets");
    /**
     * Upper bound on stored records, checked by create after pruning so dead records never count
     * toward it.
     */
    private static final int MAX_WIDGETS = 64;
    private static final Object LOCK = new Object();
    /**
     * Holds {active, configuring} per widget id, as last accepted by activityState; info reads it.
     */
    private static final Map<Integer, boolean[]> activityStates = new HashMap<>();
    /**
     * Per widget id, the activity whose createView produced the host's current view; releaseView
     * acts only for that activity.
     */
    private static final Map<Integer, WeakReference<Context>> viewOwners = new HashMap<>();
    /**
     * Per widget id, the activity most recently resumed for it; activityState ignores reports from
     * any other live activity.
     */
    private static final Map<Integer, WeakReference<Context>> activityOwners = new HashMap<>();
    // The host and every create/delete operation are serialized on LOCK.
    private static DesktopHost host;
    /**
     * Count of matched startListening calls; the host listens only while the count is above zero.
     */
    private static int listeners;

    /**
     * Creates the host on the first call only; later calls return the same instance whatever
     * context they pass.
     */
    public static DesktopHost host(Context context) {
        synchronized (LOCK) {
            if (host == null) host = new DesktopHost(context);
            return host;
        }
    }

    public static void startListening(Context context) {
        synchronized (LOCK) {
            // Only the 0 to 1 transition starts the host; if that throws, the count is restored so
            // the next call retries.
            if (listeners++ == 0) {
                try { host(context).startListening(); }
                catch (RuntimeException error) { listeners--; throw error; }
            }
        }
    }

    public static void stopListening(Context context) {
        synchronized (LOCK) {
            // An unmatched stop is ignored, so the count cannot go negative.
            if (listeners <= 0) return;
            // At the last stop the host stops and drops its views, and view ownership is cleared
            // because no view is left to release.
            if (--listeners == 0) {
                host(context).stopListening();
                host(context).releaseViews();
                viewOwners.clear();
            }
        }
    }

    public static void releaseView(Context context, int id) {
        synchronized (LOCK) {
            WeakReference<Context> active = activityOwners.get(id);
            // Only the recorded activity may clear its own foreground entry, so an older instance
            // destroyed after a newer one resumed leaves the newer entry in place.
            if (active != null && active.get() == context) activityOwners.remove(id);

            WeakReference<Context> owner = viewOwners.get(id);
            // A view created by another activity, or no recorded view at all, is left as it is.
            if (owner == null || owner.get() != context) return;
            viewOwners.remove(id);

            // Recreate the view against the application context so the host no longer
            // holds a view tied to this activity. Skipped when the host no longer owns the id.
            if (listeners == 0 || !ownsId(context, id)) return;
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
            if (info != null) {
                // Calls the host directly, so viewOwners gets no entry for the application-context
                // view.
                host(context).createView(context.getApplicationContext(), id, info);
            }
        }
    }

    // Records the activity currently showing this widget id, so state reports and
    // cleanup from an older activity instance do not override the current one.
    public static void foregroundActivity(Context context, int id) {
        synchronized (LOCK) {
            // A later call replaces the previous owner; the weak reference does not keep a
            // finished activity alive.
            activityOwners.put(id, new WeakReference<>(context));
        }
    }

    public static AppWidgetHostView createView(
            Context context, int id, AppWidgetProviderInfo info) {
        synchronized (LOCK) {
            AppWidgetHostView view = host(context).createView(context, id, info);
            viewOwners.put(id, new WeakReference<>(context));
            return view;
        }
    }

    private static void changed(Context context) {
        context.getContentResolver().notifyChange(WIDGETS_URI, null);
    }

    public static void activityState(
            Context context, int id, boolean active, boolean permissionOrConfiguring) {
        synchronized (LOCK) {
            WeakReference<Context> owner = activityOwners.get(id);
            // A cleared reference counts as no owner, so the report is accepted.
            if (owner != null && owner.get() != null && owner.get() != context) return;

            boolean[] current = activityStates.get(id);
            // An unchanged pair returns before notifying, so repeated reports do not wake
            // observers.
            if (current != null && current[0] == active
                    && current[1] == permissionOrConfiguring) return;
            activityStates.put(id, new boolean[] { active, permissionOrConfiguring });
            changed(context);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("desktop_widgets", Context.MODE_PRIVATE);
    }

    /**
     * Each call parses a fresh array, so edits to its objects persist only through save; a missing
     * key gives an empty list, and unparsable text throws IllegalStateException.
     */
    private static JSONArray saved(Context context) {
        try {
            return new JSONArray(preferences(context).getString("instances", "[]"));
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot read saved desktop widgets", error);
        }
    }

    private static void save(Context context, JSONArray values) {
        // commit writes synchronously and reports failure, which becomes an exception so callers
        // never go on with a list that was not saved.
        if (!preferences(context).edit().putString("instances", values.toString()).commit()) {
            throw new IllegalStateException("Cannot save desktop widgets");
        }
    }

    private static int size(int value) {
        // The range is inclusive: 64 and 1600 pass, while 63 or 1601 throws.
        if (value < 64 || value > 1600) {
            throw new IllegalArgumentException("Widget size must be 64..1600 dp");
        }
        return value;
    }

    private static AppWidgetProviderInfo provider(Context context, String identifier) {
        // A null identifier becomes an empty string, which fails to parse and throws like any
        // malformed name.
        ComponentName component = ComponentName.unflattenFromString(identifier == null ? "" : identifier);
        if (component == null) {
            throw new IllegalArgumentException("Invalid widget provider");
        }
        // The provider must be installed and allow the home-screen category; unlike providers(),
        // this lookup also accepts entries hidden from pickers.
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
            if (info.provider.equals(component)
                    && (info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) != 0) {
                return info;
            }
        }
        throw new IllegalArgumentException("This app does not provide that home-screen widget");
    }

    private static int dp(Context context, int pixels) {
        // Divides pixels by density, rounds, and clamps at zero: 330 px at density 2.75 gives 120
        // dp.
        return Math.max(0, Math.round(pixels / context.getResources().getDisplayMetrics().density));
    }

    private static JSONObject providerJson(Context context, AppWidgetProviderInfo info)
            throws JSONException {
        JSONObject value = new JSONObject();
        value.put("provider", info.provider.flattenToString());
        value.put("package", info.provider.getPackageName());
        value.put("label", info.loadLabel(context.getPackageManager()));
        CharSequence application = context.getPackageManager()
                .getApplicationLabel(info.getActivityInfo().applicationInfo);
        // Falls back to the package name when the application label is null.
        value.put("app_label", application == null ? info.provider.getPackageName() : application.toString());
        value.put("min_width_dp", dp(context, info.minWidth));
        value.put("min_height_dp", dp(context, info.minHeight));
        value.put("min_resize_width_dp", dp(context, info.minResizeWidth));
        value.put("min_resize_height_dp", dp(context, info.minResizeHeight));
        value.put("max_resize_width_dp", dp(context, info.maxResizeWidth));
        value.put("max_resize_height_dp", dp(context, info.maxResizeHeight));
        value.put("resize_mode", info.resizeMode);
        // has_configuration is true whenever the provider declares a configure activity; the two
        // flags below come from its feature bits.
        value.put("has_configuration", info.configure != null);
        value.put("configuration_optional",
                (info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL) != 0);
        value.put("reconfigurable",
                (info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE) != 0);
        return value;
    }

    public static JSONArray providers(Context context) throws JSONException {
        List<JSONObject> values = new ArrayList<>();
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
            // Lists only home-screen providers that have not asked to be hidden from pickers.
            if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == 0
                    || (info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) != 0) {
                continue;
            }
            values.add(providerJson(context, info));
        }
        // Sorts by application label, then widget label, ignoring case, so widgets group under
        // their app's label.
        Collections.sort(values, Comparator.comparing(
                value -> value.optString("app_label") + " " + value.optString("label"),
                String.CASE_INSENSITIVE_ORDER));
        JSONArray result = new JSONArray();
        for (JSONObject value : values) result.put(value);
        return result;
    }

    /**
     * Linear search of the stored list; an unknown id throws IllegalArgumentException, which
     * instances treats as a record to drop.
     */
    private static JSONObject record(Context context, int id) throws JSONException {
        JSONArray values = saved(context);
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            if (value.getInt("id") == id) return value;
        }
        throw new IllegalArgumentException("Widget does not belong to this desktop host");
    }

    private static boolean ownsId(Context context, int id) {
        // A stored record whose id is no longer allocated to this host counts as removed.
        for (int active : host(context).getAppWidgetIds()) {
            if (active == id) return true;
        }
        return false;
    }

    public static JSONObject info(Context context, int id) throws JSONException {
        synchronized (LOCK) {
            // Both a missing record and an id the host no longer holds throw
            // IllegalArgumentException.
            JSONObject value = new JSONObject(record(context, id).toString());
            if (!ownsId(context, id)) {
                throw new IllegalArgumentException("Android removed this desktop widget");
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo active = manager.getAppWidgetInfo(id);
            // An id with no bound provider still needs the user's bind permission, so bound and
            // needs_permission are always opposites.
            value.put("bound", active != null);
            value.put("needs_permission", active == null);
            boolean[] state = activityStates.get(id);
            // Without a report from an activity, both active and configuring read false.
            value.put("active", state != null && state[0]);
            value.put("configuring", state != null && state[1]);
            // Set to false first, so a failed provider lookup, swallowed below, leaves it false
            // and keeps the stored label.
            value.put("provider_available", false);
            try {
                AppWidgetProviderInfo provider = provider(context, value.getString("provider"));
                value.put("provider_available", true);
                value.put("label", provider.loadLabel(context.getPackageManager()));
                value.put("reconfigurable",
                        (provider.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE) != 0);
            } catch (IllegalArgumentException ignored) {}
            return value;
        }
    }

    public static JSONArray instances(Context context) throws JSONException {
        synchronized (LOCK) {
        JSONArray result = new JSONArray();
        JSONArray saved = saved(context);
        JSONArray retained = new JSONArray();
        Set<Integer> retainedIds = new HashSet<>();
        // Drops each record that info rejects, along with its activity state; the rest keep their
        // stored order.
        for (int index = 0; index < saved.length(); index++) {
            int id = saved.getJSONObject(index).getInt("id");
            try {
                result.put(info(context, id));
                retained.put(saved.getJSONObject(index));
                retainedIds.add(id);
            } catch (IllegalArgumentException ignored) {
                activityStates.remove(id);
            }
        }
        // Rewrites storage only when something was dropped.
        if (retained.length() != saved.length()) save(context, retained);
        // Host ids with no surviving record are deleted, so allocated ids and stored records end
        // up matching.
        for (int id : host(context).getAppWidgetIds()) {
            if (!retainedIds.contains(id)) host(context).deleteAppWidgetId(id);
        }
        return result;
        }
    }

    /**
     * Min and max are both the requested size, so the provider gets one exact size: 200 by 100 dp
     * gives width 200..200, height 100..100 and the single size 200x100. size() runs before each
     * minimum is stored, so out-of-range input throws before any maximum is set.
     */
    public static Bundle options(int widthDp, int heightDp) {
        Bundle result = new Bundle();
        result.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
        result.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size(widthDp));
        result.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        result.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size(heightDp));
        result.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        ArrayList<SizeF> sizes = new ArrayList<>();
        sizes.add(new SizeF(widthDp, heightDp));
        result.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes);
        return result;
    }

    public static JSONObject create(
            Context context, String identifier, int widthDp, int heightDp)
            throws JSONException {
        synchronized (LOCK) {
            size(widthDp);
            size(heightDp);
            AppWidgetProviderInfo provider = provider(context, identifier);
            // Prunes dead records and stray host ids first, so the limit below counts only live
            // widgets.
            instances(context);
            JSONArray saved = saved(context);
            if (saved.length() >= MAX_WIDGETS) {
                throw new IllegalStateException("Remove a desktop widget before adding more (limit 64)");
            }
            // From here on, any failure deletes the allocated id and its record before the error
            // is rethrown.
            int id = host(context).allocateAppWidgetId();
            try {
                JSONObject value = new JSONObject();
                value.put("id", id);
                value.put("provider", provider.provider.flattenToString());
                value.put("label", provider.loadLabel(context.getPackageManager()));
                value.put("width_dp", widthDp);
                value.put("height_dp", heightDp);
                // A widget starts configured when the provider has no configure activity or marks
                // configuration optional; otherwise the host activity must run it.
                value.put("configured", provider.configure == null
                        || (provider.widgetFeatures
                        & AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL) != 0);
                // The record is saved before binding, so instances never sees the new id as a
                // stray.
                saved.put(value);
                save(context, saved);
                // If binding is not allowed without asking, the id stays unbound and info reports
                // needs_permission; the host activity later asks the user.
                AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(
                        id, provider.getProfile(), provider.provider, options(widthDp, heightDp));
                changed(context);
                return info(context, id);
            } catch (RuntimeException | JSONException error) {
                host(context).deleteAppWidgetId(id);
                removeRecord(context, id);
                throw error;
            }
        }
    }

    /**
     * Rewrites the list without the id, and saves even when no entry matched.
     */
    private static void removeRecord(Context context, int id) throws JSONException {
        JSONArray saved = saved(context);
        JSONArray updated = new JSONArray();
        for (int index = 0; index < saved.length(); index++) {
            JSONObject value = saved.getJSONObject(index);
            if (value.getInt("id") != id) updated.put(value);
        }
        save(context, updated);
    }

    public static void delete(Context context, int id) throws JSONException {
        synchronized (LOCK) {
        // Checks that the record exists first, so an unknown id throws before the host or any
        // state is touched.
        record(context, id);
        host(context).deleteAppWidgetId(id);
        removeRecord(context, id);
        activityStates.remove(id);
        viewOwners.remove(id);
        activityOwners.remove(id);
        changed(context);
        }
    }

    public static JSONObject resize(
            Context context, int id, int widthDp, int heightDp) throws JSONException {
        synchronized (LOCK) {
            JSONObject record = record(context, id);
            size(widthDp);
            size(heightDp);
            if (!ownsId(context, id)) {
                throw new IllegalArgumentException("Android removed this desktop widget");
            }
            // An unchanged size returns current info without saving, notifying or resending
            // options; the host activity calls this on every new measurement.
            if (record.getInt("width_dp") == widthDp && record.getInt("height_dp") == heightDp) {
                return info(context, id);
            }
            record.put("width_dp", widthDp);
            record.put("height_dp", heightDp);
            updateRecord(context, record);
            // The provider receives the new size through the options bundle after the record is
            // saved.
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(
                    id, options(widthDp, heightDp));
            changed(context);
            return info(context, id);
        }
    }

    private static void updateRecord(Context context, JSONObject replacement)
            throws JSONException {
        JSONArray saved = saved(context);
        for (int index = 0; index < saved.length(); index++) {
            if (saved.getJSONObject(index).getInt("id") == replacement.getInt("id")) {
                // Replaces every entry with a matching id in place; if none matches, the list is
                // saved unchanged.
                saved.put(index, replacement);
            }
        }
        save(context, saved);
    }

    public static void configured(Context context, int id) throws JSONException {
        synchronized (LOCK) {
            JSONObject value = record(context, id);
            value.put("configured", true);
            updateRecord(context, value);
            changed(context);
        }
    }

    /**
     * Only an Integer value passes: a numeric string, a fractional number, zero or a negative id
     * is rejected, and a missing key makes json.get throw JSONException.
     */
    public static int idFromRequest(JSONObject json) throws JSONException {
        Object value = json.get("id");
        if (!(value instanceof Integer id) || id <= 0) {
            throw new IllegalArgumentException("Invalid widget id");
        }
        return id;
    }

    public static int sizeFromRequest(JSONObject json, String name) throws JSONException {
        Object value = json.get(name);
        // Applies the same type rule as for ids, then the 64..1600 range.
        if (!(value instanceof Integer requested)) throw new IllegalArgumentException("Invalid widget size");
        return size(requested);
    }


    /**
     * Built on the application context, so the shared host does not hold an activity.
     */
    public static final class DesktopHost extends AppWidgetHost {
        DesktopHost(Context context) {
            super(context.getApplicationContext(), HOST_ID);
        }

        /**
         * Exposes the protected clearViews to stopListening.
         */
        void releaseViews() {
            clearViews();
        }
    }

}
