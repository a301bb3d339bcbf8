package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;

/**
 * Action 解析器接口。
 */
public interface OpParser {
	/**
	 * 解析 Action。
	 *
	 * @param op
	 *            Action 的 OP 值
	 * @param reader
	 *            位读取器
	 * @param state
	 *            渲染状态
	 * @return Action 对象
	 */
	Action parse(int op, BitReader reader, RenderState state);
}
