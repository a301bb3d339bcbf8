package jp.obdelor.webqroom;

/**
 * 三値プロパティ
 */
public enum TriState {
    /**
     * false
     */
    FALSE,

    /**
     * true
     */
    TRUE,

    /**
     * 指定しない
     */
    AS_IS
}
