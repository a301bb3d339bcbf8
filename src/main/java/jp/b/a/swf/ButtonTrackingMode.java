package jp.b.a.swf;

/**
 * SWFButtonTrackingMode enum.
 */
public enum ButtonTrackingMode {
    Menu, Push
}
