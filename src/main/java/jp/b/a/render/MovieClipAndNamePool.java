/*
 * Ring pool of MovieClipAndName pairs; the factory makes empty pairs, and obtain takes one from
 * the pool and fills both fields.
 */
package jp.b.a.render;

import jp.telravan.value.Factory;
import jp.telravan.value.RingPool;

public class MovieClipAndNamePool extends RingPool<MovieClipAndName>
{
    public MovieClipAndNamePool(int initialSize, boolean lastInFirstOut)
    {
        super(new Factory<MovieClipAndName>()
        {
            @Override
            public MovieClipAndName create()
            {
                return new MovieClipAndName();
            }
        }, initialSize, lastInFirstOut);
    }

    /**
     * set overwrites both fields, so nothing from an earlier use of the taken instance survives.
     */
    public MovieClipAndName obtain(MovieClip movieClip, String variableName)
    {
        return take().set(movieClip, variableName);
    }
    
}
