package jp.b.a.swf;

/**
 * Types of placing object commands.
 */
public enum PlaceAction {
    // Add a new object
    Add,
    // Replace an object
    Replace,
    // Modify an object
    Modify

}
