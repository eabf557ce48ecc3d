/*
 * Sorts list rows by the integer in column 4, in descending order.
 */
package app.gui;

import java.util.Comparator;
import java.util.List;

public final class ListByIntFieldComparator implements Comparator
{
    public int compare(Object arg0, Object arg1)
    {
        List<String> s0 = (List<String>) arg0;
        List<String> s1 = (List<String>) arg1;

        int i0 = AppLog.parseInt(s0.get(4), 0);
        int i1 = AppLog.parseInt(s1.get(4), 0);

        // Reversed order: values 3 and 7 give 7-3=4, so the row with 7 sorts first.
        return i1-i0; //reverse
    }
}
