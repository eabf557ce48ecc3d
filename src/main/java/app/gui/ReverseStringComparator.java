/*
 * Orders strings in reverse natural order by comparing the second argument to the first, so b
 * sorts before a.
 */
package app.gui;

import java.util.Comparator;

public final class ReverseStringComparator implements Comparator
{
    @SuppressWarnings({"unchecked"})
    public int compare(Object arg0, Object arg1)
    {
        return ((String) arg1).compareTo((String) arg0); //reverse
    }
}
