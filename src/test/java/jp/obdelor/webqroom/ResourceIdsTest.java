/*
 * Compares each public constant in the ResourceIds classes with the field of the same name in the
 * matching generated R class, and fails on any differing value. Names without an R field are
 * skipped. The final count check keeps the test from passing when few or no names matched.
 */
package jp.obdelor.webqroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Every resource that the shell reaches through a fixed number in ResourceIds is the one aapt gave that number. */
public class ResourceIdsTest {

    @Test
    public void fixedIdsMatchTheGeneratedR() throws Exception {
        Class<?>[][] pairs = {
            { ResourceIds.LayoutIds.class, R.layout.class },
            { ResourceIds.AnimIds.class, R.anim.class },
            { ResourceIds.DrawableIds.class, R.drawable.class },
            { ResourceIds.StringIds.class, R.string.class },
            { ResourceIds.ViewIds.class, R.id.class },
        };
        int matched = 0;
        for (Class<?>[] pair : pairs) {
            // getFields lists only public fields, and each must be a static int for getInt(null)
            // to work.
            for (Field fixed : pair[0].getFields()) {
                Field generated;
                try {
                    generated = pair[1].getField(fixed.getName());
                } catch (NoSuchFieldException unusedResource) {
                    continue;
                }
                // The message names the class and the field, so a mismatch points at the constant
                // to update.
                assertEquals(pair[0].getSimpleName() + "." + fixed.getName(), fixed.getInt(null), generated.getInt(null));
                matched++;
            }
        }
        // More than 100 matches are expected; a wrong pairing of classes would match few.
        assertTrue(matched > 100);
    }
}
