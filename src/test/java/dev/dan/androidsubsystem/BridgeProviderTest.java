package dev.dan.androidsubsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 7 and 10 through the bridge authority, as the Mac manager calls it over ADB. */
@RunWith(RobolectricTestRunner.class)
public class BridgeProviderTest {
  static final Uri BRIDGE = Uri.parse("content://dev.dan.androidsubsystem.bridge");
  private Application context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    shadowOf(context).grantPermissions(Manifest.permission.DUMP);
  }

  /** The endpoint's Base64 payload, decoded as the Mac manager does. */
  static JSONObject query(String endpoint) throws Exception {
    try (var cursor = RuntimeEnvironment.getApplication().getContentResolver()
        .query(Uri.parse(BRIDGE + "/" + endpoint), null, null, null, null)) {
      cursor.moveToFirst();
      return new JSONObject(new String(Base64.decode(cursor.getString(0), Base64.NO_WRAP),
          StandardCharsets.UTF_8));
    }
  }

  static Bundle call(String method, String arg, Bundle extras) {
    return RuntimeEnvironment.getApplication().getContentResolver().call(BRIDGE, method, arg, extras);
  }

  private static int[] png(String base64) {
    byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
    assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
    var options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    return new int[] {options.outWidth, options.outHeight};
  }

  @Test
  public void callersWithoutDumpAreRefused() {
    shadowOf(context).denyPermissions(Manifest.permission.DUMP);
    assertThrows(SecurityException.class, () -> query("status"));
    assertThrows(SecurityException.class, () -> call("commit", null, null));
  }

  private static StatusBarNotification posted(String packageName, int id, String title, String text,
      String big, boolean ongoing) {
    var builder = new Notification.Builder(RuntimeEnvironment.getApplication(), "channel")
        .setContentTitle(title).setContentText(text).setOngoing(ongoing);
    if (big != null) builder.setStyle(new Notification.BigTextStyle().bigText(big));
    return new StatusBarNotification(packageName, packageName, id, null, 0, 0, builder.build(),
        Process.myUserHandle(), null, 0);
  }

  @Test
  public void notificationsKeepTheSixtyNewestEventsOfOtherApps() throws Exception {
    var listener = Robolectric.buildService(BridgeNotifications.class).create().get();
    listener.onNotificationPosted(posted("com.example.mail", 1, "Mail", "short", "Long text", false));
    listener.onNotificationPosted(posted("com.example.chat", 2, "Chat", "Hi", null, false));
    listener.onNotificationPosted(posted("dev.dan.androidsubsystem", 3, "Own", "skipped", null, false));
    var ongoing = posted("com.example.music", 4, "Playing", "song", null, true);
    listener.onNotificationPosted(ongoing);
    listener.onNotificationRemoved(ongoing);
    JSONArray events = query("notifications").getJSONArray("notifications");
    assertEquals(3, events.length());
    assertEquals("Long text", events.getJSONObject(0).getString("body"));
    assertEquals("Mail", events.getJSONObject(0).getString("title"));
    assertEquals("Hi", events.getJSONObject(1).getString("body"));
    assertEquals("com.example.music", events.getJSONObject(2).getString("package"));
    assertTrue(events.getJSONObject(2).getBoolean("removed"));

    for (int index = 0; index < 60; index++) {
      listener.onNotificationPosted(posted("com.example.chat", 10 + index, "n" + index, "", null, false));
    }
    events = query("notifications").getJSONArray("notifications");
    assertEquals(60, events.length());
    assertEquals("n0", events.getJSONObject(0).getString("title"));
    assertEquals("n59", events.getJSONObject(59).getString("title"));
  }

  @Test
  public void statusReportsNotificationAccess() throws Exception {
    assertFalse(query("status").getBoolean("notification_access"));
    shadowOf(context.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
        new ComponentName(context, BridgeNotifications.class), true);
    assertTrue(query("status").getBoolean("notification_access"));
  }

  private void install(String packageName, String label, String... activities) {
    var packages = shadowOf(context.getPackageManager());
    var info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    packages.installPackage(info);
    for (String activity : activities) {
      var component = new ComponentName(packageName, packageName + "." + activity);
      packages.addActivityIfNotPresent(component);
      var launcher = new IntentFilter(Intent.ACTION_MAIN);
      launcher.addCategory(Intent.CATEGORY_LAUNCHER);
      packages.addIntentFilterForActivity(component, launcher);
    }
  }

  @Test
  public void appsListsEachLaunchablePackageOnceWithAnIcon() throws Exception {
    install("com.example.mail", "Mail", "Inbox", "Compose");
    install("com.example.chat", "Chat", "Main");
    JSONArray apps = query("apps").getJSONArray("apps");
    var seen = new java.util.ArrayList<String>();
    for (int index = 0; index < apps.length(); index++) {
      var app = apps.getJSONObject(index);
      seen.add(app.getString("package"));
      assertEquals(64, png(app.getString("icon"))[0]);
    }
    seen.sort(null);
    assertEquals(java.util.List.of("com.example.chat", "com.example.mail", "dev.dan.androidsubsystem"), seen);
  }

  @Test
  public void iconIsA512PixelPngAndBadPackagesAreRefused() throws Exception {
    install("com.example.mail", "Mail", "Inbox");
    assertEquals(512, png(query("icon?package=com.example.mail").getString("icon"))[1]);
    var malformed = assertThrows(IllegalArgumentException.class, () -> query("icon?package=example"));
    assertEquals("Invalid package", malformed.getMessage());
    var unknown = assertThrows(IllegalArgumentException.class, () -> query("icon?package=com.example.none"));
    assertEquals("Unknown package", unknown.getMessage());
  }

  @Test
  public void commitReachesTheFocusedEditorThroughBridgeIme() {
    var text = new Bundle();
    text.putString("text", "Hello");
    assertFalse(call("commit", null, text).getBoolean("accepted"));

    var ime = Robolectric.buildService(BridgeIme.class).create().get();
    assertFalse(call("commit", null, text).getBoolean("accepted"));
    var editor = new EditText(context);
    ReflectionHelpers.setField(ime, "mInputConnection", editor.onCreateInputConnection(new EditorInfo()));
    assertTrue(call("commit", null, text).getBoolean("accepted"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Hello", editor.getText().toString());

    text.putString("text", "x".repeat(8193));
    assertThrows(IllegalArgumentException.class, () -> call("commit", null, text));
  }
}
