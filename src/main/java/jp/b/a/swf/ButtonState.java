package jp.b.a.swf;

/**
 * SWFButtonState enum.
 */
public enum ButtonState {
    Hit, Down, Over, Up
}
