/*
 * Declares a single constant, top, with no other members or behaviour.
 */
package jp.b.a.render;

public enum Edge {
    top;
}
