/*
 * Records notifications posted and removed by other apps as JSON objects in the "bridge"
 * preferences under "events", keeping the newest 60. record reads the stored array, keeps the
 * newest 59, appends one event and writes the array back. The method is synchronized so that two
 * callbacks cannot overwrite each other's append. BridgeProvider's notifications endpoint returns
 * this same array as stored.
 */
package dev.dan.androidsubsystem;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the most recent 60 notification events for the desktop bridge. */
public final class BridgeNotifications extends NotificationListenerService {
  @Override
  public void onNotificationPosted(StatusBarNotification notification) {
    record(notification, false);
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification notification) {
    record(notification, true);
  }

  private synchronized void record(StatusBarNotification notification, boolean removed) {
    // Notifications from this app's own package are never recorded.
    if (getPackageName().equals(notification.getPackageName())) return;
    var content = notification.getNotification();
    // Ongoing notifications are skipped when posted, but their removal is still recorded.
    if (!removed && (content.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;
    try {
      SharedPreferences preferences = getSharedPreferences("bridge", MODE_PRIVATE);
      var store = new JSONArray(preferences.getString("events", "[]"));
      var bounded = new JSONArray();
      // Copies only the last 59 stored events so that, with the new one, at most 60 remain; with
      // 60 stored the loop starts at index 1 and drops the oldest.
      for (var index = Math.max(0, store.length() - 59); index < store.length(); index++) {
        bounded.put(store.get(index));
      }
      var event = new JSONObject();
      // A fresh random id separates events sharing one notification key, such as a post and its
      // later removal.
      event.put("id", UUID.randomUUID().toString());
      event.put("key", notification.getKey());
      event.put("package", notification.getPackageName());
      event.put("removed", removed);
      event.put("timestamp", System.currentTimeMillis());
      var big = content.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
      // Uses the expanded big text when present, otherwise the short text, otherwise an empty
      // string.
      var text =
          big != null ? big : content.extras.getCharSequence(Notification.EXTRA_TEXT, "");
      event.put("title", content.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString());
      event.put("body", text.toString());
      bounded.put(event);
      // apply updates the in-memory preferences at once and writes to disk later, so the next
      // record call already reads this event.
      preferences.edit().putString("events", bounded.toString()).apply();
    } catch (JSONException unexpected) {
    }
  }
}
