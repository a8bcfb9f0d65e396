/*
 * Shows one stored desktop widget full-screen and drives it through WidgetBridge. On resume,
 * attach() reads the widget's record and then takes one of three paths: it asks the user to bind
 * the provider, launches the provider's configure screen, or creates and adds the widget view.
 * Layout changes feed reportSize, which stores the measured size through WidgetBridge.resize and
 * passes it to the view. onStart and onStop keep the bridge's listener count matched, and onResume
 * claims the id as the foreground owner. onActivityResult finishes or undoes a bind or configure
 * request, deleting the widget when a first setup is cancelled.
 */
package dev.dan.androidsubsystem;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SizeF;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetHostActivity extends Activity {
    /**
     * Request codes for the bind permission screen and the configure screen; onActivityResult
     * ignores any other code.
     */
    private static final int BIND = 41;
    private static final int CONFIGURE = 42;
    private int id;
    /**
     * Last size sent to the bridge, in dp; -1 means none yet, so the next measurement is always
     * sent.
     */
    private int widthDp = -1;
    private int heightDp = -1;
    private boolean resumed;
    private boolean listening;
    private FrameLayout content;
    private AppWidgetHostView widget;
    /**
     * True while a bind or configure screen is open. It is kept across recreation so no second
     * prompt is launched, and it is reported to the bridge as the configuring flag.
     */
    private boolean waitingForResult;
    private boolean reconfigure;
    /**
     * Set once a bind or setup is cancelled and the widget deleted; after that, attach does
     * nothing.
     */
    private boolean cancelled;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        content = new FrameLayout(this);
        content.setBackgroundColor(Color.TRANSPARENT);
        setContentView(content);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
        // After recreation, saved values win over intent extras, so a reconfigure that already
        // finished is not restarted.
        waitingForResult = state != null && state.getBoolean("waiting");
        reconfigure = state == null
                ? getIntent().getBooleanExtra("reconfigure", false)
                : state.getBoolean("reconfigure");
        cancelled = state != null && state.getBoolean("cancelled");
        // Every layout change re-measures, and reportSize skips sizes that have not changed.
        content.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> reportSize());
        // The no-op callback consumes back gestures only where the manifest opts in to back
        // callbacks, which this build cannot write; the empty onBackPressed consumes BACK.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {});
    }

    @Override public void onBackPressed() {
    }

    private void state(boolean active) {
        // The waiting flag is sent as the configuring state.
        WidgetBridge.activityState(this, id, active, waitingForResult);
    }

    private void message(String text) {
        // Clearing widget stops reportSize from resizing a view that is no longer shown.
        widget = null;
        content.removeAllViews();
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xcc20262e);
        view.setPadding(20, 20, 20, 20);
        content.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        state(false);
    }

    private void attach() {
        if (cancelled) return;
        try {
            // Throws IllegalArgumentException when the record or host id is gone; the handler
            // below shows a message.
            JSONObject info = WidgetBridge.info(this, id);
            AppWidgetProviderInfo provider =
                    AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
            // No provider bound to the id means the bind has not been granted yet.
            if (provider == null) {
                message("Allow this app's widget when Android asks. You can cancel without changing the app.");
                // While a bind is pending only the prompt is shown; the result arrives in
                // onActivityResult.
                if (waitingForResult) return;
                if (!info.optBoolean("provider_available")) {
                    message("The app that provides this widget is unavailable.");
                    return;
                }
                ComponentName component =
                        ComponentName.unflattenFromString(info.getString("provider"));
                Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, component)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS,
                                WidgetBridge.options(
                                        info.getInt("width_dp"), info.getInt("height_dp")));
                waitingForResult = true;
                state(false);
                startActivityForResult(bind, BIND);
                return;
            }
            // Configuration runs when a configure activity exists and the record is not yet
            // configured, or when this launch asked to reconfigure.
            if (provider.configure != null && (!info.optBoolean("configured") || reconfigure)) {
                message("Complete this widget's Android configuration to place it on the desktop.");
                if (!waitingForResult) {
                    waitingForResult = true;
                    state(false);
                    WidgetBridge.host(this).startAppWidgetConfigureActivityForResult(
                            this, id, 0, CONFIGURE, null);
                }
                return;
            }
            show(provider);
        } catch (JSONException | IllegalArgumentException error) {
            waitingForResult = false;
            message("This desktop widget is unavailable. Remove it in the Mac manager and add it again.");
        } catch (ActivityNotFoundException | SecurityException error) {
            waitingForResult = false;
            message("Android could not open this widget's permission or configuration screen. Remove it and try again.");
        }
    }

    private void show(AppWidgetProviderInfo provider) {
        content.removeAllViews();
        widget = WidgetBridge.createView(this, id, provider);
        ViewGroup parent = (ViewGroup) widget.getParent();
        // A view that already has a parent is detached first, because addView throws for a child
        // that has a parent.
        if (parent != null) parent.removeView(widget);
        widget.setBackgroundColor(Color.TRANSPARENT);
        content.addView(widget, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Resetting the last sent size forces reportSize to send the current size to the new view.
        widthDp = heightDp = -1;
        reportSize();
        state(resumed && listening && widget != null);
    }

    private void reportSize() {
        if (widget == null || content.getWidth() <= 0 || content.getHeight() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // Clamped to the bridge's 64..1600 dp range: 300 px at density 2 gives 150 dp, while 100
        // px gives 50 and is raised to 64.
        int measuredWidth = Math.max(64, Math.min(1600,
                Math.round(content.getWidth() / density)));
        int measuredHeight = Math.max(64, Math.min(1600,
                Math.round(content.getHeight() / density)));
        // Only changed sizes go to the bridge, which itself skips saving when the record already
        // matches.
        if (measuredWidth == widthDp && measuredHeight == heightDp) return;
        widthDp = measuredWidth;
        heightDp = measuredHeight;
        try {
            // The stored record and provider options are updated before the view gets the same
            // size.
            WidgetBridge.resize(this, id, measuredWidth, measuredHeight);
            widget.updateAppWidgetSize(
                    WidgetBridge.options(measuredWidth, measuredHeight),
                    Collections.singletonList(new SizeF(measuredWidth, measuredHeight)));
        } catch (JSONException | RuntimeException error) {
            message("Android could not resize this widget. Remove it and add it again.");
        }
    }

    @Override protected void onStart() {
        super.onStart();
        try {
            // listening is set only after success, so onStop never releases a count this activity
            // did not take.
            WidgetBridge.startListening(this);
            listening = true;
        } catch (RuntimeException error) {
            message("Android could not listen for widget updates.");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Claims the id before attach, so the state reports that attach makes are accepted.
        WidgetBridge.foregroundActivity(this, id);
        // Without listening the view would get no updates, so nothing is attached.
        if (listening) attach();
    }

    @Override protected void onPause() {
        resumed = false;
        // Reports the widget inactive before the pause completes.
        state(false);
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rebuilds the view for the new configuration unless a bind or configure screen is open.
        if (resumed && listening && !waitingForResult) attach();
    }

    @Override protected void onStop() {
        if (listening) {
            WidgetBridge.stopListening(this);
            listening = false;
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Acts only where this activity created the view or is the recorded foreground owner.
        WidgetBridge.releaseView(this, id);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("waiting", waitingForResult);
        state.putBoolean("reconfigure", reconfigure);
        state.putBoolean("cancelled", cancelled);
        super.onSaveInstanceState(state);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != BIND && request != CONFIGURE) return;
        waitingForResult = false;
        // A bind counts only if the id has a provider afterward; a configure result needs only
        // RESULT_OK.
        if (result == RESULT_OK
                && (request != BIND
                || AppWidgetManager.getInstance(this).getAppWidgetInfo(id) != null)) {
            try {
                if (request == CONFIGURE) {
                    WidgetBridge.configured(this, id);
                    reconfigure = false;
                }
                state(false);
                // If the activity is paused, onResume runs attach instead.
                if (resumed) attach();
            } catch (JSONException | IllegalArgumentException error) {
                message("The widget could not save its configuration.");
            }
            return;
        }
        // Re-reads the record: if it is still configured, the request ends without a delete, and a
        // failed lookup falls through to the delete below.
        if (request == CONFIGURE && reconfigure) {
            try {
                if (WidgetBridge.info(this, id).optBoolean("configured")) {
                    reconfigure = false;
                    state(false);
                    return;
                }
            } catch (JSONException | IllegalArgumentException ignored) { }
        }
        // An incomplete bind or first configuration never becomes a desktop item.
        // Never delete a widget that was already valid before a cancelled reconfigure.
        try {
            // Failures are ignored because the record may already be gone.
            WidgetBridge.delete(this, id);
        } catch (JSONException | IllegalArgumentException ignored) { }
        // Marks the activity cancelled so attach does not run against the deleted id.
        cancelled = true;
        message(request == BIND
                ? "Widget permission was cancelled. Add the widget again from the Mac manager."
                : "Widget configuration was cancelled. Add the widget again from the Mac manager.");
    }
}
