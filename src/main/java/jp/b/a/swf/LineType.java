package jp.b.a.swf;

/**
 * Line style kinds; only a solid line is defined.
 */
public enum LineType {
    SolidLine
}
