package dev.dan.androidsubsystem.sip;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIP messages as a JSON array in the "sip_messages" preferences, oldest first. SipService writes
 * from its worker thread while a screen reads, so every read-modify-write holds LOCK.
 */
final class MessageStore {
  private static final Object LOCK = new Object();
  private final SharedPreferences preferences;

  MessageStore(Context context) {
    preferences = context.getSharedPreferences("sip_messages", Context.MODE_PRIVATE);
  }

  /** Each entry has id, address, body, incoming, status and timestamp. */
  JSONArray all() {
    synchronized (LOCK) {
      try {
        return new JSONArray(preferences.getString("messages", "[]"));
      } catch (JSONException unreadable) {
        return new JSONArray();
      }
    }
  }

  void add(String id, String address, String body, boolean incoming, String status) {
    synchronized (LOCK) {
      try {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("address", address == null ? "" : address);
        message.put("body", body == null ? "" : body);
        message.put("incoming", incoming);
        message.put("status", status);
        message.put("timestamp", System.currentTimeMillis());
        save(all().put(message));
      } catch (JSONException unexpected) {
        throw new IllegalStateException(unexpected);
      }
    }
  }

  /** Replaces the status of the message with this id; an unknown id changes nothing. */
  void status(String id, String status) {
    synchronized (LOCK) {
      JSONArray messages = all();
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.optJSONObject(index);
        if (message != null && message.optString("id").equals(id)) {
          try {
            message.put("status", status);
          } catch (JSONException unexpected) {
            throw new IllegalStateException(unexpected);
          }
        }
      }
      save(messages);
    }
  }

  private void save(JSONArray messages) {
    preferences.edit().putString("messages", messages.toString()).apply();
  }
}
