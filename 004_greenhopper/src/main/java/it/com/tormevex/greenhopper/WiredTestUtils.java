/*
 * Test helpers that hand out unique negative ids from a shared time-seeded counter and count the
 * values two ascending lists share in order.
 */
package it.com.tormevex.greenhopper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WiredTestUtils {
    private static final AtomicLong COUNT = new AtomicLong(System.currentTimeMillis());

    private WiredTestUtils() {

    }

    public static long getNewNegativeId()
    {
        return -COUNT.getAndIncrement();        
    }

    /**
     * Walks both lists with two cursors and advances the one at the smaller value. For example,
     * [1,2,3,4] against [2,1,3,4] skips 1, matches 2, skips 1, then matches 3 and 4, giving 3.
     */
    public static int numberOfItemsInSameOrder(List<Long> sortedList, List<Long> partiallySortedList)
    {
        int i = 0, j = 0, numItemsInOrder = 0;
        while (i < sortedList.size() && j < partiallySortedList.size())
        {
            if (sortedList.get(i).equals(partiallySortedList.get(j)))
            {
                numItemsInOrder++;
                i++;
                j++;
            }
            else
            {
                if (sortedList.get(i) < partiallySortedList.get(j))
                {
                    i++;
                }
                else
                {
                    j++;
                }
            }
        }
        return numItemsInOrder;
    }
}
