/*
 * Drives the desktop widget endpoints through the bridge provider. Two shadows supply host id
 * allocation and a bind call whose outcome the test switches. Their state is static, so
 * installClock resets it and registers one home-screen clock provider before each test;
 * WidgetHostActivityTest reuses these helpers. widget() unwraps each reply from a Base64 JSON
 * payload, and saved() reads the records kept in shared preferences.
 */
package dev.dan.androidsubsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 8 and 9: the desktop widget endpoints, as the Mac manager calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetBridgeTest.ShadowHostIds.class, WidgetBridgeTest.ShadowBinding.class})
public class WidgetBridgeTest {
  static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
  // The provider is given in the short package/.Class form; the provider listing reports it in
  // full form.
  static final String CREATE = "{\"provider\":\"com.example.clock/.ClockWidget\",\"width_dp\":320,\"height_dp\":200}";

  /**
   * What Robolectric lacks of the system's AppWidgetService: the ids allocated to the host, and
   * the configure screen that it starts for a widget id.
   */
  @Implements(AppWidgetHost.class)
  public static class ShadowHostIds extends ShadowAppWidgetHost {
    /**
     * Shared by every host instance and every test, and sorted so the last element is the highest
     * id.
     */
    static final TreeSet<Integer> ids = new TreeSet<>();

    /**
     * Hands out one past the highest id, starting at 1: with {1, 2} the next is 3, and once 3 is
     * deleted it is handed out again.
     */
    @Implementation protected int allocateAppWidgetId() {
      ids.add(ids.isEmpty() ? 1 : ids.last() + 1);
      return ids.last();
    }

    @Implementation public int[] getAppWidgetIds() {
      return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation public void deleteAppWidgetId(int id) {
      ids.remove(id);
    }

    /**
     * Starts the configure component recorded for the widget, passing its id as an extra and the
     * caller's request code.
     */
    @Implementation public void startAppWidgetConfigureActivityForResult(
        Activity activity, int id, int flags, int request, Bundle options) {
      ComponentName configure = AppWidgetManager.getInstance(activity).getAppWidgetInfo(id).configure;
      activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setComponent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), request, options);
    }
  }

  /** Binding as the system allows it, through the overload that the bridge calls. */
  @Implements(AppWidgetManager.class)
  public static class ShadowBinding extends ShadowAppWidgetManager {
    /**
     * Whether binding succeeds; installClock sets it to false, and tests set it to true to get
     * bound widgets.
     */
    static boolean allowed;

    @Implementation protected boolean bindAppWidgetIdIfAllowed(
        int id, UserHandle user, ComponentName provider, Bundle options) {
      // Binds through the shadow's own bind only when allowed and reports the outcome.
      if (allowed) bindAppWidgetId(id, provider, options);
      return allowed;
    }
  }

  static AppWidgetManager widgets() {
    return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Installs a home-screen clock widget, with a configure activity when one is given. */
  static void installClock(ComponentName configure) {
    // Clears the static shadow state first, so ids and the bind switch never carry over from an
    // earlier test.
    ShadowHostIds.ids.clear();
    ShadowBinding.allowed = false;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
    var info = new AppWidgetProviderInfo();
    info.provider = CLOCK;
    info.configure = configure;
    info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
    info.minWidth = 220;
    info.providerInfo = new ActivityInfo();
    info.providerInfo.packageName = CLOCK.getPackageName();
    info.providerInfo.name = CLOCK.getClassName();
    info.providerInfo.nonLocalizedLabel = "Clock";
    info.providerInfo.applicationInfo = new ApplicationInfo();
    info.providerInfo.applicationInfo.packageName = CLOCK.getPackageName();
    info.providerInfo.applicationInfo.nonLocalizedLabel = "Clock App";
    shadowOf(widgets()).addInstalledProvider(info);
  }

  // Calls a bridge method, asserts it was accepted and decodes the Base64 payload as UTF-8 JSON;
  // refusals surface as exceptions from the call instead.
  static JSONObject widget(String method, String arg) throws Exception {
    Bundle reply = BridgeProviderTest.call(method, arg, null);
    assertTrue(reply.getBoolean("accepted"));
    return new JSONObject(new String(Base64.decode(reply.getString("payload"), Base64.NO_WRAP),
        StandardCharsets.UTF_8));
  }

  // The stored JSON array of widget records, or [] when nothing has been saved.
  static String saved() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("desktop_widgets", Context.MODE_PRIVATE)
        .getString("instances", "[]");
  }

  @Before
  public void setUp() {
    installClock(null);
  }

  @Test
  public void widgetsAreCreatedResizedListedAndDeleted() throws Exception {
    var provider = BridgeProviderTest.query("widget-providers").getJSONArray("providers").getJSONObject(0);
    assertEquals("com.example.clock/com.example.clock.ClockWidget", provider.getString("provider"));
    assertEquals("Clock App", provider.getString("app_label"));

    ShadowBinding.allowed = true;
    var created = widget("widget-create", CREATE).getJSONObject("widget");
    int id = created.getInt("id");
    assertTrue(created.getBoolean("bound"));
    assertTrue(created.getBoolean("configured"));
    assertEquals(320, widget("widget-info", "{\"id\":" + id + "}").getJSONObject("widget").getInt("width_dp"));

    var resized = widget("widget-resize", "{\"id\":" + id + ",\"width_dp\":400,\"height_dp\":240}");
    assertEquals(400, resized.getJSONObject("widget").getInt("width_dp"));
    // The resize also reaches the widget's options as its minimum width.
    assertEquals(400, widgets().getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
    var changes = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris();
    int notified = changes.size();
    // Repeating the same size must notify nobody, so the count of notified URIs stays unchanged.
    widget("widget-resize", "{\"id\":" + id + ",\"width_dp\":400,\"height_dp\":240}");
    assertEquals(notified, changes.size());
    // 63 dp is one below the allowed 64..1600 range.
    var tooSmall = assertThrows(IllegalArgumentException.class, () -> widget("widget-resize",
        "{\"id\":" + id + ",\"width_dp\":63,\"height_dp\":240}"));
    assertEquals("Widget size must be 64..1600 dp", tooSmall.getMessage());

    assertEquals(id, BridgeProviderTest.query("widgets").getJSONArray("widgets").getJSONObject(0).getInt("id"));
    assertTrue(widget("widget-delete", "{\"id\":" + id + "}").getBoolean("deleted"));
    assertEquals(0, BridgeProviderTest.query("widgets").getJSONArray("widgets").length());
    assertEquals(0, ShadowHostIds.ids.size());
  }

  @Test
  public void aWidgetThatMayNotBeBoundNeedsPermission() throws Exception {
    // With binding refused, the widget is still created but reported as unbound and needing
    // permission.
    var created = widget("widget-create", CREATE).getJSONObject("widget");
    assertFalse(created.getBoolean("bound"));
    assertTrue(created.getBoolean("needs_permission"));
  }

  @Test
  public void widgetsPrunesStaleRecordsAndOrphanIds() throws Exception {
    int stale = widget("widget-create", CREATE).getJSONObject("widget").getInt("id");
    int kept = widget("widget-create", CREATE).getJSONObject("widget").getInt("id");
    // Makes one record stale by removing its id from the host directly, then allocates an orphan
    // id that has no record.
    ShadowHostIds.ids.remove(stale);
    int orphan = WidgetBridge.host(RuntimeEnvironment.getApplication()).allocateAppWidgetId();
    // Listing prunes: the stale record leaves both the reply and the saved preferences, and the
    // orphan id is released.
    var listed = BridgeProviderTest.query("widgets").getJSONArray("widgets");
    assertEquals(1, listed.length());
    assertEquals(kept, listed.getJSONObject(0).getInt("id"));
    // Relies on each saved id being followed by another field, hence the trailing comma.
    assertFalse(saved().contains("\"id\":" + stale + ","));
    assertFalse(ShadowHostIds.ids.contains(orphan));
  }

  @Test
  public void badWidgetRequestsAreRefused() {
    // Each row holds method, argument and expected message. The cases are a non-numeric id, id 0,
    // an id the host does not own, a missing id, an unknown provider, a non-string provider, a
    // width of 1601, and an argument of 4097 spaces.
    String[][] refused = {
        {"widget-info", "{\"id\":\"1\"}", "Invalid widget id"},
        {"widget-info", "{\"id\":0}", "Invalid widget id"},
        {"widget-info", "{\"id\":99}", "Widget does not belong to this desktop host"},
        {"widget-delete", "{}", "Invalid widget request"},
        {"widget-create", "{\"provider\":\"com.example.clock/.Other\",\"width_dp\":320,\"height_dp\":200}",
            "This app does not provide that home-screen widget"},
        {"widget-create", "{\"provider\":7,\"width_dp\":320,\"height_dp\":200}", "Invalid widget provider"},
        {"widget-create", "{\"provider\":\"com.example.clock/.ClockWidget\",\"width_dp\":1601,\"height_dp\":200}",
            "Widget size must be 64..1600 dp"},
        {"widget-info", " ".repeat(4097), "Invalid widget request"}};
    for (String[] request : refused) {
      // The argument doubles as the failure message, so a failing row can be identified.
      var error = assertThrows(request[1], IllegalArgumentException.class,
          () -> BridgeProviderTest.call(request[0], request[1], null));
      assertEquals(request[2], error.getMessage());
    }
  }
}
