package jp.b.a.render;

/**
 * Hold rendering metadata.
 */
public class RenderEffect {
}
