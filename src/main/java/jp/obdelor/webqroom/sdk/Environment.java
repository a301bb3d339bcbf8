/*
 * Deployment environment choices: production, sandbox, staging and a reserved value.
 */
package jp.obdelor.webqroom.sdk;

public enum Environment {
  PRODUCTION,
  SANDBOX,
  STAGING,
  RESERVED0
}
