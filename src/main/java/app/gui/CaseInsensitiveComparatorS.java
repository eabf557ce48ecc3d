/*
 * Compares two String objects ignoring case, for sorting plain string lists.
 */
package app.gui;

import java.util.Comparator;

public final class CaseInsensitiveComparatorS implements Comparator
{
    public int compare(Object arg0, Object arg1)
    {
        return (((String) arg0).compareToIgnoreCase((String) arg1));
    }
}
