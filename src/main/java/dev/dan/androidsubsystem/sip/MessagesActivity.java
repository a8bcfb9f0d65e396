package dev.dan.androidsubsystem.sip;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** SIP Messages: sends messages through SipService and lists the ones MessageStore keeps. */
public final class MessagesActivity extends SipScreens {
  private TextView status;
  private TextView list;
  private EditText to;
  private EditText body;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    begin("SIP Messages");
    status = text("");
    to = input("Recipient number or SIP address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    body = input("Message", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    button("Send", () -> command(SipService.SEND, recipient(to.getText().toString()), body.getText().toString()));
    button("Connect", () -> command(SipService.CONNECT, null, null));
    button("Account", this::account);
    button("Make default SMS app", () -> role(RoleManager.ROLE_SMS));
    list = text("");
    watch(() -> {
      status.setText(SipService.state);
      list.setText(messages());
    });
    address(getIntent());
    notifyPermission();
  }

  /** Newest first: sender or recipient, body and status of each stored message. */
  private String messages() {
    JSONArray stored = new MessageStore(this).all();
    StringBuilder text = new StringBuilder();
    for (int index = stored.length() - 1; index >= 0; index--) {
      JSONObject message = stored.optJSONObject(index);
      if (message == null) continue;
      text.append(message.optBoolean("incoming") ? "From " : "To ")
          .append(message.optString("address")).append('\n')
          .append(message.optString("body")).append('\n')
          .append(message.optString("status")).append("\n\n");
    }
    return text.length() == 0 ? "No messages yet" : text.toString().trim();
  }

  /** A SENDTO intent with an sms: or smsto: address fills the recipient. */
  private void address(Intent intent) {
    if (Intent.ACTION_SENDTO.equals(intent.getAction()) && intent.getData() != null
        && intent.getData().getScheme() != null
        && intent.getData().getScheme().matches("smsto?")) {
      to.setText(recipient(intent.getData().getSchemeSpecificPart()));
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    address(intent);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 20) {
      toast(result == RESULT_OK ? "SIP Messages is now the default SMS app" : "The default SMS app is unchanged");
    }
  }
}
