/*
 * Runs WidgetHostActivity with the intent SurfaceServer would send, then checks what it shows and
 * what it launches. Widgets are created through the bridge with WidgetBridgeTest's shadows. Each
 * test therefore calls installClock first and decides whether binding is allowed and whether the
 * provider has a configure screen. Screens the activity starts are popped from the shadow and
 * answered with a result, as a user would.
 */
package dev.dan.androidsubsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 11: WidgetHostActivity as SurfaceServer starts it on the widget's display. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetBridgeTest.ShadowHostIds.class, WidgetBridgeTest.ShadowBinding.class})
public class WidgetHostActivityTest {
  static final ComponentName SETUP = new ComponentName("com.example.clock", "com.example.clock.Setup");

  /** As "am start -n .../.WidgetHostActivity -d aeroandroid-widget:ID --ei appWidgetId ID --ez reconfigure R". */
  private static WidgetHostActivity open(int id, boolean reconfigure) {
    Intent intent = new Intent().setClassName("dev.dan.androidsubsystem", WidgetHostActivity.class.getName())
        .setData(Uri.parse("aeroandroid-widget:" + id))
        .putExtra("appWidgetId", id).putExtra("reconfigure", reconfigure);
    WidgetHostActivity activity = Robolectric.buildActivity(WidgetHostActivity.class, intent).setup().get();
    // Runs work the activity posted to the main thread during setup, so any bind or configure
    // screen has already been started.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static int create() throws Exception {
    return WidgetBridgeTest.widget("widget-create", WidgetBridgeTest.CREATE).getJSONObject("widget").getInt("id");
  }

  private static JSONObject info(int id) throws Exception {
    return WidgetBridgeTest.widget("widget-info", "{\"id\":" + id + "}").getJSONObject("widget");
  }

  // The widget view sits two levels below the content frame, as the first child of the content's
  // first child.
  private static Object shown(Activity activity) {
    return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  // Pops the next launch made for a result and checks its action and request code; in these tests
  // 41 is the bind screen and 42 the configure screen.
  private static Intent started(Activity activity, String action, int request) {
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    assertEquals(request, started.requestCode);
    return started.intent;
  }

  @Test
  public void aBoundWidgetFillsTheWindowAndReportsItsSizeAndState() throws Exception {
    WidgetBridgeTest.installClock(null);
    WidgetBridgeTest.ShadowBinding.allowed = true;
    int id = create();
    WidgetHostActivity activity = open(id, false);
    var view = (AppWidgetHostView) shown(activity);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
    JSONObject info = info(id);
    // The widget reports itself active once it is shown.
    assertTrue(info.getBoolean("active"));
    float density = activity.getResources().getDisplayMetrics().density;
    // Reported sizes are pixels divided by density and rounded; for example, 840 px at density
    // 2.625 gives 320 dp.
    assertEquals(Math.round(view.getWidth() / density), info.getInt("width_dp"));
    assertEquals(Math.round(view.getHeight() / density), info.getInt("height_dp"));
    // No action bar: the widget starts at the window's top with its full size.
    int[] place = new int[2];
    view.getLocationInWindow(place);
    assertEquals(0, place[1]);
    View window = activity.getWindow().getDecorView();
    assertEquals(window.getWidth(), view.getWidth());
    assertEquals(window.getHeight(), view.getHeight());
    // BACK leaves the widget shown.
    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void anUnboundWidgetRunsTheBindScreenAndACancelDeletesIt() throws Exception {
    WidgetBridgeTest.installClock(null);
    int granted = create();
    WidgetHostActivity activity = open(granted, false);
    Intent bind = started(activity, AppWidgetManager.ACTION_APPWIDGET_BIND, 41);
    assertEquals(WidgetBridgeTest.CLOCK, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
    // While the bind screen is open, the widget reports itself as configuring.
    assertTrue(info(granted).getBoolean("configuring"));
    // Binds the id before delivering RESULT_OK, standing in for the user's approval, so the
    // activity finds the widget bound.
    shadowOf(WidgetBridgeTest.widgets()).bindAppWidgetId(granted, WidgetBridgeTest.CLOCK);
    shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, null);
    assertTrue(shown(activity) instanceof AppWidgetHostView);

    int cancelled = create();
    activity = open(cancelled, false);
    // Cancelling the bind screen deletes the widget, so widget-info no longer accepts the id.
    shadowOf(activity).receiveResult(started(activity, AppWidgetManager.ACTION_APPWIDGET_BIND, 41),
        Activity.RESULT_CANCELED, null);
    assertThrows(IllegalArgumentException.class, () -> info(cancelled));
  }

  @Test
  public void theConfigureScreenRunsFirstAndACancelledReconfigureKeepsTheWidget() throws Exception {
    WidgetBridgeTest.installClock(SETUP);
    WidgetBridgeTest.ShadowBinding.allowed = true;
    int id = create();
    // A provider with a configure activity leaves a new widget unconfigured until that screen
    // returns OK.
    assertFalse(info(id).getBoolean("configured"));
    WidgetHostActivity activity = open(id, false);
    Intent configure = started(activity, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, 42);
    assertEquals(SETUP, configure.getComponent());
    shadowOf(activity).receiveResult(configure, Activity.RESULT_OK, null);
    assertTrue(info(id).getBoolean("configured"));
    assertTrue(shown(activity) instanceof AppWidgetHostView);

    // With reconfigure set, the configure screen starts again for an already configured widget,
    // and cancelling it keeps the widget configured.
    activity = open(id, true);
    shadowOf(activity).receiveResult(started(activity, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, 42),
        Activity.RESULT_CANCELED, null);
    assertTrue(info(id).getBoolean("configured"));

    // Cancelling a first configuration, unlike a reconfigure, deletes the widget.
    int unconfigured = create();
    activity = open(unconfigured, false);
    shadowOf(activity).receiveResult(started(activity, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, 42),
        Activity.RESULT_CANCELED, null);
    assertThrows(IllegalArgumentException.class, () -> info(unconfigured));
  }
}
