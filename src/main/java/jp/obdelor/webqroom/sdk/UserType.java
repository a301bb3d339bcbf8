/*
 * Account categories that UserInfo reports through getUserType.
 */
package jp.obdelor.webqroom.sdk;

public enum UserType {
  NON_RALNEVAN_USER,
  GUEST_USER,
  REGISTERED_USER,
  VERIFIED_USER
}
