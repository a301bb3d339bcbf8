package jp.b.a.swf;

/**
 * Three shape record kinds: Curve, ShapeStyle and Line.
 */
public enum RecordType {
    Curve, ShapeStyle, Line
}
