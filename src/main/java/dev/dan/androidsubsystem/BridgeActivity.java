/*
 * Builds a single vertical screen in code with a title, help text and four buttons. One button
 * opens the system notification-access settings and another launches the document picker. The
 * other two open the SIP phone and messages screens. A file picked in the document picker comes
 * back through onActivityResult under request code 1. That code then hands the file's URI to
 * whichever installed app can view it.
 */
package dev.dan.androidsubsystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.dan.androidsubsystem.sip.MessagesActivity;
import dev.dan.androidsubsystem.sip.PhoneActivity;

public final class BridgeActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    var density = getResources().getDisplayMetrics().density;
    // Converts 24 dp to pixels, so a density of 2.0 gives 48 px; the same value pads the root on
    // all sides and spaces the help texts vertically.
    var padding = (int) (24 * density);
    root.setPadding(padding, padding, padding, padding);

    var title = new TextView(this);
    title.setText("Mac Bridge");
    // The single-argument setTextSize takes scaled pixels (sp), so this size follows the user's
    // font-scale setting.
    title.setTextSize(28);
    root.addView(title);

    var body = new TextView(this);
    body.setText(
        """
            Android Subsystem · desktop bridge

            After you grant notification access, the Mac manager can forward Android notifications to Notification Center.

            Notifications stay on-device over local ADB and are never uploaded. You can revoke access anytime in Android Settings.

            App icons and names do not require notification access.""");
    body.setTextSize(16);
    body.setPadding(0, padding, 0, padding);
    root.addView(body);

    var grant = new Button(this);
    grant.setText("Open notification access settings");
    grant.setOnClickListener(
        view ->
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
    root.addView(grant);

    var fileHelp = new TextView(this);
    fileHelp.setText(
        "Mac folders shared in the Mac manager appear in Android's file picker under Mac. "
            + "Files open and save directly in the original folder, without importing or exporting copies. "
            + "Only folders you choose on the Mac are shared. Use an app's Open or Save command to grant "
            + "it access to a file or folder.");
    fileHelp.setPadding(0, padding, 0, padding);
    root.addView(fileHelp);

    var files = new Button(this);
    files.setText("Browse Mac files");
    files.setOnClickListener(
        view ->
            startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"),
                1));
    root.addView(files);

    var phone = new Button(this);
    phone.setText("SIP Phone");
    phone.setOnClickListener(
        view -> startActivity(new Intent(this, PhoneActivity.class)));
    root.addView(phone);

    var messages = new Button(this);
    messages.setText("SIP Messages");
    messages.setOnClickListener(
        view ->
            startActivity(new Intent(this, MessagesActivity.class)));
    root.addView(messages);

    setContentView(root);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Returns early for other request codes, a cancelled picker, or a result that carries no URI.
    if (request != 1 || result != RESULT_OK || data == null || data.getData() == null) return;
    var uri = data.getData();
    var viewer =
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, getContentResolver().getType(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Starting only when some activity resolves avoids an ActivityNotFoundException when no
    // installed app can view this type.
    if (viewer.resolveActivity(getPackageManager()) != null) startActivity(viewer);
  }
}
