/*
 * Decodes one flag byte into an ActionLoadVariables: two leading flag bits, four skipped bits,
 * then a two-bit code that picks the HTTP method.
 */
package jp.b.a.e.parse;

import jp.telravan.Logger;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionLoadVariables;
import jp.norvetra.action.ActionLoadVariables.HttpMethod;

/**
 * ActionGetURL2 解析器。
 */
public class FlagsMethodParser implements OpParser {

    private static final Logger LOG = new Logger();

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        boolean loadVariables = reader.readBit();
        boolean loadTarget = reader.readBit();
        reader.bitPos += 4;
        int sendVarsMethod = (int)reader.readBits(2);
        reader.alignToByte();
        HttpMethod method;
        // Code 0 maps to None, 2 to POST, and both 1 and 3 to GET. Any other value is logged and
        // also treated as GET, so parsing never fails here.
        switch (sendVarsMethod) {
        case 3:
        case 1:
            method = HttpMethod.GET;
            break;
        case 2:
            method = HttpMethod.POST;
            break;
        case 0:
            method = HttpMethod.None;
            break;
        default:
            LOG.logError("Unknown sendVarsMethod: " + sendVarsMethod);
            method = HttpMethod.GET;
            break;
        }
        return new ActionLoadVariables(method, loadVariables, loadTarget);
    }

}
