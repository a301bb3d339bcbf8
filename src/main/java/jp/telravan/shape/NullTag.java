/*
 * Placeholder tag that keeps only its type and inherits every Tag default.
 */
package jp.telravan.shape;

public class NullTag extends Tag {

	public NullTag(int tagType) {
		super(tagType);
	}

}
