/*
 * SmsRoleReceiver under a second component name: the SMS role needs WAP_PUSH_DELIVER on a receiver
 * guarded by BROADCAST_WAP_PUSH, and a component has only one permission.
 */
package dev.dan.androidsubsystem.sip;

public final class MmsRoleReceiver extends SmsRoleReceiver {
}
