package jp.obdelor.webqroom.sdk;

// Denotes country or region.
public enum Region {
  JP, // Japan
  US, // US
  KR, // South Korea
  CN  // China
}
