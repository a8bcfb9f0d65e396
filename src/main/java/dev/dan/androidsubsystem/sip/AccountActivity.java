package dev.dan.androidsubsystem.sip;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;

/** SIP Account: edits the saved account, saves it with AccountStore and connects with it. */
public final class AccountActivity extends SipScreens {
  private EditText host;
  private EditText port;
  private CheckBox tls;
  private EditText domain;
  private EditText username;
  private EditText password;
  private EditText displayName;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    begin("SIP Account");
    host = input("Server host", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    port = input("Port", InputType.TYPE_CLASS_NUMBER);
    tls = new CheckBox(this);
    tls.setText("TLS");
    layout.addView(tls);
    domain = input("SIP domain", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    username = input("Username", InputType.TYPE_CLASS_TEXT);
    password = input("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    displayName = input("Display name", InputType.TYPE_CLASS_TEXT);
    button("Save", this::save);
    try {
      SipClient.Config saved = new AccountStore(this).load();
      host.setText(saved.host);
      port.setText(String.valueOf(saved.port));
      tls.setChecked(saved.tls);
      domain.setText(saved.domain);
      username.setText(saved.username);
      password.setText(saved.password);
      displayName.setText(saved.displayName);
    } catch (IOException | IllegalArgumentException none) {
      port.setText("5060");
    }
  }

  /** An invalid account is shown and nothing is saved; a valid one is saved and connected. */
  private void save() {
    SipClient.Config config;
    try {
      config = new SipClient.Config(host.getText().toString().trim(), number(port),
          tls.isChecked(), domain.getText().toString().trim(),
          username.getText().toString().trim(), password.getText().toString(),
          displayName.getText().toString().trim());
    } catch (IllegalArgumentException invalid) {
      toast(invalid.getMessage());
      return;
    }
    new AccountStore(this).save(config);
    command(SipService.CONNECT, null, null);
    finish();
  }

  /** A port that is not a number becomes 0, which Config refuses. */
  private static int number(EditText field) {
    try {
      return Integer.parseInt(field.getText().toString().trim());
    } catch (NumberFormatException invalid) {
      return 0;
    }
  }
}
