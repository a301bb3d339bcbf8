/*
 * Reports how an operation ended: it either completed or failed with the given error.
 */
package jp.telravan;

public interface Callback {

    void onComplete();

    void onError(Throwable error);

}
