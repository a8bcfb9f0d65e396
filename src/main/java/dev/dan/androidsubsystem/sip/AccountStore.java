package dev.dan.androidsubsystem.sip;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** The one SIP account, kept in the "sip_account" preferences. */
final class AccountStore {
  private final SharedPreferences preferences;

  AccountStore(Context context) {
    preferences = context.getSharedPreferences("sip_account", Context.MODE_PRIVATE);
  }

  /** The saved account, checked again by Config; the message is shown to the user as the state. */
  SipClient.Config load() throws IOException {
    if (!preferences.contains("host")) {
      throw new IOException("Set up your SIP account in SIP Account first");
    }
    return new SipClient.Config(
        preferences.getString("host", ""),
        preferences.getInt("port", 5060),
        preferences.getBoolean("tls", false),
        preferences.getString("domain", ""),
        preferences.getString("username", ""),
        preferences.getString("password", ""),
        preferences.getString("display_name", ""));
  }

  /** commit() writes synchronously, so a connect right after the save reads the new account. */
  void save(SipClient.Config config) {
    preferences.edit()
        .putString("host", config.host)
        .putInt("port", config.port)
        .putBoolean("tls", config.tls)
        .putString("domain", config.domain)
        .putString("username", config.username)
        .putString("password", config.password)
        .putString("display_name", config.displayName)
        .commit();
  }
}
