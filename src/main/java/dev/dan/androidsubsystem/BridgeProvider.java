/*
 * Answers desktop-bridge requests, and every query and call first requires the DUMP permission,
 * which the ADB shell holds. query picks its endpoint from the URI's last path segment and builds
 * a JSONObject. That object goes back UTF-8 encoded, then Base64 encoded, as the only row of a
 * one-column "payload" cursor. call handles widget create, delete, resize and info requests, and
 * sets or clears a stored storage credential. It also forwards text to BridgeIme. Each call reply
 * is a Bundle with an "accepted" flag and, for widget methods, a Base64 payload. Insert, delete
 * and update always throw.
 */
package dev.dan.androidsubsystem;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Desktop bridge endpoint, callable only from the ADB shell. */
public final class BridgeProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] args, String sort) {
    // Throws SecurityException unless the caller or this process holds DUMP.
    getContext().enforceCallingOrSelfPermission(Manifest.permission.DUMP, "ADB shell only");
    var response = new JSONObject();
    try {
      var endpoint = uri.getLastPathSegment();
      if ("status".equals(endpoint)) {
        response.put(
            "notification_access",
            getContext()
                .getSystemService(NotificationManager.class)
                .isNotificationListenerAccessGranted(
                    new ComponentName(getContext(), BridgeNotifications.class)));
      } else if ("apps".equals(endpoint)) {
        var apps = new JSONArray();
        var packages = getContext().getPackageManager();
        List<ResolveInfo> launchable =
            packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        var seen = new HashSet<String>();
        for (var activity : launchable) {
          var packageName = activity.activityInfo.packageName;
          // HashSet.add returns false for a repeated package, so only the first activity's label
          // and icon are listed.
          if (!seen.add(packageName)) continue;
          var app = new JSONObject();
          app.put("package", packageName);
          app.put("label", activity.loadLabel(packages).toString());
          try {
            // Renders a 64 px icon with no inset; if rendering throws, that app gets an empty icon
            // instead of failing the whole list.
            app.put("icon", png(activity.loadIcon(packages), 64, 0));
          } catch (RuntimeException ignored) {
            app.put("icon", "");
          }
          apps.put(app);
        }
        response.put("apps", apps);
      } else if ("icon".equals(endpoint)) {
        var packageName = uri.getQueryParameter("package");
        if (packageName == null
            || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
          throw new IllegalArgumentException("Invalid package");
        }
        var packages = getContext().getPackageManager();
        var launch = packages.getLaunchIntentForPackage(packageName);
        var icon =
            launch != null
                ? packages.getActivityIcon(launch)
                : packages.getApplicationIcon(packageName);
        // A 512 px canvas with a 48 px inset on every side draws the icon in the central 416 by
        // 416 px.
        response.put("icon", png(icon, 512, 48));
      } else if ("notifications".equals(endpoint)) {
        response.put(
            "notifications",
            new JSONArray(
                getContext()
                    .getSharedPreferences("bridge", Context.MODE_PRIVATE)
                    .getString("events", "[]")));
      } else if ("widget-providers".equals(endpoint) || "widgets".equals(endpoint)) {
        // The widget calls run under this app's identity instead of the shell's, and the finally
        // block restores the caller identity even when they throw.
        var identity = Binder.clearCallingIdentity();
        try {
          if ("widget-providers".equals(endpoint)) {
            response.put("providers", WidgetBridge.providers(getContext()));
          } else {
            response.put("widgets", WidgetBridge.instances(getContext()));
          }
        } finally {
          Binder.restoreCallingIdentity(identity);
        }
      } else {
        throw new IllegalArgumentException("Unknown endpoint");
      }
    } catch (JSONException unexpected) {
      throw new IllegalStateException(unexpected);
    } catch (PackageManager.NameNotFoundException unexpected) {
      throw new IllegalArgumentException("Unknown package");
    }
    // NO_WRAP keeps the whole payload on one line with no embedded line breaks.
    var encoded =
        Base64.encodeToString(
            response.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    var cursor = new MatrixCursor(new String[] {"payload"});
    cursor.addRow(new Object[] {encoded});
    return cursor;
  }

  private static String png(Drawable source, int edge, int padding) {
    var bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
    // The drawable is inset by padding on each side, so padding must stay below half of edge for
    // the drawn area to be non-empty.
    source.setBounds(padding, padding, edge - padding, edge - padding);
    source.draw(new Canvas(bitmap));
    var output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    // The bitmap's pixel memory is released once the PNG bytes are in the output stream.
    bitmap.recycle();
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }

  @Override
  public String getType(Uri uri) {
    return "application/json";
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    getContext().enforceCallingOrSelfPermission(Manifest.permission.DUMP, "ADB shell only");
    if ("widget-create".equals(method)
        || "widget-delete".equals(method)
        || "widget-resize".equals(method)
        || "widget-info".equals(method)) {
      // The argument is JSON text capped at 4096 characters before it is parsed.
      if (arg == null || arg.length() > 4096) {
        throw new IllegalArgumentException("Invalid widget request");
      }
      var identity = Binder.clearCallingIdentity();
      try {
        var request = new JSONObject(arg);
        var response = new JSONObject();
        if ("widget-create".equals(method)) {
          var provider = request.get("provider");
          // request.get throws JSONException when "provider" is missing, which is reported as an
          // invalid request; a non-string value is rejected here.
          if (!(provider instanceof String providerName)) {
            throw new IllegalArgumentException("Invalid widget provider");
          }
          response.put(
              "widget",
              WidgetBridge.create(
                  getContext(),
                  providerName,
                  WidgetBridge.sizeFromRequest(request, "width_dp"),
                  WidgetBridge.sizeFromRequest(request, "height_dp")));
        } else {
          // Delete, info and resize all need a widget id read from the request.
          var id = WidgetBridge.idFromRequest(request);
          if ("widget-delete".equals(method)) {
            WidgetBridge.delete(getContext(), id);
            response.put("deleted", true);
            response.put("id", id);
          } else if ("widget-info".equals(method)) {
            response.put("widget", WidgetBridge.info(getContext(), id));
          } else {
            response.put(
                "widget",
                WidgetBridge.resize(
                    getContext(),
                    id,
                    WidgetBridge.sizeFromRequest(request, "width_dp"),
                    WidgetBridge.sizeFromRequest(request, "height_dp")));
          }
        }
        var reply = new Bundle();
        reply.putBoolean("accepted", true);
        reply.putString(
            "payload",
            Base64.encodeToString(
                response.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return reply;
      } catch (JSONException unexpected) {
        throw new IllegalArgumentException("Invalid widget request", unexpected);
      } finally {
        // Runs on every exit path, including the IllegalArgumentException thrown for malformed
        // JSON.
        Binder.restoreCallingIdentity(identity);
      }
    }
    if ("storage-config".equals(method)) {
      // An empty credential clears the storage configuration.
      if (arg == null || (!arg.isEmpty() && !arg.matches("[0-9a-f]{64}"))) {
        throw new IllegalArgumentException("Invalid storage credential");
      }
      getContext()
          .getSharedPreferences("bridge", Context.MODE_PRIVATE)
          .edit()
          .putString("storage_token", arg)
          .commit();
      MacDocumentsProvider.notifyRoots(getContext());
      var reply = new Bundle();
      reply.putBoolean("accepted", true);
      reply.putBoolean("configured", !arg.isEmpty());
      return reply;
    }
    // Any method name other than those handled above, including an unknown one, throws.
    if (!"commit".equals(method)) throw new UnsupportedOperationException();
    // Missing extras or a missing "text" key both commit an empty string.
    var text = extras != null ? extras.getString("text", "") : "";
    if (text.length() > 8192) {
      throw new IllegalArgumentException("Text too long");
    }
    var reply = new Bundle();
    // "accepted" is false when no BridgeIme instance is alive or it has no current input
    // connection.
    reply.putBoolean("accepted", BridgeIme.commit(text));
    return reply;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) {
    throw new UnsupportedOperationException();
  }
}
