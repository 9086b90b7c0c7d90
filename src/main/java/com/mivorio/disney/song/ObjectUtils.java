/*
 * A null-tolerant equality test, e.g. equal(null, null) is true and equal(null, x) is false.
 */
package com.mivorio.disney.song;

final class ObjectUtils
{
    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
