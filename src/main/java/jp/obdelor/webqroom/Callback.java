/*
 * Single-method callback interface whose run() takes no arguments and returns nothing.
 */
package jp.obdelor.webqroom;

public interface Callback {
    public void run();
}
