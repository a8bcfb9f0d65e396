/*
 * Makes the app eligible for the default phone role, which needs an in-call service with a UI.
 * This app runs in an Android subsystem without a radio, so the service shows no calls itself.
 */
package dev.dan.androidsubsystem.sip;

import android.telecom.InCallService;

public final class DialerRoleService extends InCallService {
}
