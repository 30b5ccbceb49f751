/*
 * Two comparators over pairs that look only at the first element. ByAlpha orders strings by
 * String.compareTo. ByDist orders values ascending and places -1 entries after all others, so [5,
 * -1, 2] sorts as [2, 5, -1]. The Integer second element never affects the order.
 */
package com.velrito.struct;

import android.util.Pair;

import java.util.Comparator;

public class MyComparatorList
{

    public static final Comparator<Pair<String, Integer>> ByAlpha = new Comparator<Pair<String, Integer>> ()
    {
        @Override
        public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
            return lhs.first.compareTo(rhs.first);
        }
    };
    public static final Comparator<Pair<Float, Integer>> ByDist = new Comparator<Pair<Float, Integer>> ()
    {
        @Override
        public int compare(Pair<Float, Integer> lhs, Pair<Float, Integer> rhs) {
            if (lhs.first == -1f)
                return (rhs.first == -1f) ? 0 : 1;
            if (rhs.first == -1f)
                return -1;

            if (lhs.first > rhs.first)
                return 1;
            else if (lhs.first < rhs.first)
                return -1;
            else
                return 0;
        }
    };
}
