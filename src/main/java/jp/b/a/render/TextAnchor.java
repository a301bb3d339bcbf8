/*
 * Two text anchor values, start and end, with no fields or methods.
 */
package jp.b.a.render;

public enum TextAnchor {
    start, end,
}
