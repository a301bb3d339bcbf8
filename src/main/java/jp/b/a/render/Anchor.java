/*
 * Enumerates three positions, center, start and end, as plain constants with no behaviour.
 */
package jp.b.a.render;

public enum Anchor {
    center,
    start,
    end
}
