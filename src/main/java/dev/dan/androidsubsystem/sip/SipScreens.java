/*
 * Base activity for the SIP screens. begin builds a scrolling vertical layout, and text, input and
 * button add views to it. watch registers a redraw callback that is polled every 250 ms while the
 * activity is resumed and runs only when SipService.revision has changed. The remaining helpers
 * request a default-app role, ask for notification permission, forward commands to SipService with
 * a toast on failure, and normalize a dialed recipient.
 */
package dev.dan.androidsubsystem.sip;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Small helpers used by SIP activities. */
abstract class SipScreens extends Activity {
  protected final Handler handler = new Handler(Looper.getMainLooper());
  protected LinearLayout layout;
  protected int pad;
  private Runnable show;
  private long shown;
  /** Runs show while the screen is shown, whenever SipService.revision has moved. */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      // Redraws only after a change, but reposts itself every 250 ms until onPause removes it.
      if (shown != SipService.revision) {
        shown = SipService.revision;
        show.run();
      }
      handler.postDelayed(this, 250);
    }
  };

  /** Redraws the screen through show from SipService's fields, from onResume to onPause. */
  protected void watch(Runnable show) {
    this.show = show;
  }

  @Override protected void onResume() {
    super.onResume();
    // If watch has not been called by this point, nothing is polled until the next resume.
    if (show == null) return;
    // -1 forces a redraw on the first pass unless revision is itself -1.
    shown = -1;
    handler.post(refresh);
  }

  @Override protected void onPause() {
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  protected void begin(String title) {
    // Padding is 18 dp converted to pixels; begin must run before text, input or button, which add
    // to layout.
    pad = (int) (getResources().getDisplayMetrics().density * 18);
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad, pad, pad);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(layout);
    setContentView(scroll);
    text(title).setTextSize(26);
  }

  protected TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(16);
    view.setPadding(0, pad / 3, 0, pad / 3);
    layout.addView(view);
    return view;
  }

  protected EditText input(String hint, int type) {
    EditText edit = new EditText(this);
    edit.setHint(hint);
    edit.setInputType(type);
    layout.addView(edit, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return edit;
  }

  protected Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    layout.addView(button);
    return button;
  }

  protected void account() {
    startActivity(new Intent(this, AccountActivity.class));
  }

  protected void role(String role) {
    RoleManager roles = getSystemService(RoleManager.class);
    if (!roles.isRoleAvailable(role)) {
      toast("This Android image does not offer that default-app role");
      return;
    }
    // The role request is only launched when the role exists and this app does not hold it yet.
    if (roles.isRoleHeld(role)) {
      toast("This SIP app is already the default");
      return;
    }
    startActivityForResult(roles.createRequestRoleIntent(role), 20);
  }

  protected void toast(String value) {
    Toast.makeText(this, value, Toast.LENGTH_LONG).show();
  }

  protected void notifyPermission() {
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 30);
    }
  }

  protected void command(String action, String key, String value) {
    try {
      SipService.command(this, action, key, value);
    } catch (RuntimeException exception) {
      // Only RuntimeException is caught; the user sees its message in a toast.
      toast("Cannot start SIP service: " + exception.getMessage());
    }
  }

  /**
   * Strips a tel: prefix in any letter case. If the rest uses only digits, plus signs and phone
   * punctuation, the punctuation is removed; anything else is returned just trimmed. For example
   * "tel: +1 (23) 45-6" becomes "+123456", "user@host" is returned as is, and null gives an empty
   * string.
   */
  protected static String recipient(String value) {
    String trimmed = value == null ? "" : value.trim();
    if (trimmed.regionMatches(true, 0, "tel:", 0, 4)) {
      trimmed = trimmed.substring(4);
    }
    if (trimmed.matches("[+0-9(). \\-]+")) {
      return trimmed.replaceAll("[(). \\-]", "");
    }
    return trimmed;
  }
}
