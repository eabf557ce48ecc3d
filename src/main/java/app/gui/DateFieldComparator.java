/*
 * Sorts list rows by the number in column 2, largest first.
 */
package app.gui;

import java.util.Comparator;
import java.util.List;

public final class DateFieldComparator implements Comparator
{
    public int compare(Object arg0, Object arg1)
    {
        List<String> s0 = (List<String>) arg0;
        List<String> s1 = (List<String>) arg1;

        long i0 = AppLog.parseLong(s0.get(2), 0);
        long i1 = AppLog.parseLong(s1.get(2), 0);

        // Reversed order: for column values 5 and 9, i1>i0 gives 1, so the row with 9 comes first.
        return (i1>i0) ? 1 : (i1==i0) ? 0 : -1; //reverse
    }
}
