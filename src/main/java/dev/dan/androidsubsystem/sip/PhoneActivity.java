package dev.dan.androidsubsystem.sip;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

/** SIP Phone: calls a number or SIP address through SipService, and answers incoming calls. */
public final class PhoneActivity extends SipScreens {
  private TextView status;
  private EditText number;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    begin("SIP Phone");
    status = text("");
    number = input("Number or SIP address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    button("Connect", () -> command(SipService.CONNECT, null, null));
    button("Call", () -> command(SipService.CALL, recipient(number.getText().toString()), null));
    button("Answer", () -> command(SipService.ANSWER, null, null));
    button("Hang up", () -> command(SipService.HANGUP, null, null));
    button("Mute", () -> command(SipService.MUTE, null, null));
    button("Disconnect", () -> command(SipService.DISCONNECT, null, null));
    button("Account", this::account);
    button("Make default phone app", () -> role(RoleManager.ROLE_DIALER));
    watch(() -> status.setText(SipService.state + "\n" + SipService.callState
        + (SipService.muted ? "\nMuted" : "")));
    dial(getIntent());
    // The notification permission is asked for once the microphone answer is in.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 10);
    } else {
      notifyPermission();
    }
  }

  /** A DIAL intent with a tel: number fills the number field. */
  private void dial(Intent intent) {
    if (Intent.ACTION_DIAL.equals(intent.getAction()) && intent.getData() != null
        && "tel".equals(intent.getData().getScheme())) {
      number.setText(recipient(intent.getData().getSchemeSpecificPart()));
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    dial(intent);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 10) notifyPermission();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 20) {
      toast(result == RESULT_OK ? "SIP Phone is now the default phone app" : "The default phone app is unchanged");
    }
  }
}
