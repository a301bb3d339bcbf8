/*
 * Declares an empty class with no fields or methods.
 */
package jp.b.a.swf;

public class SwfReserved {
}
