/*
 * Orders strings alphabetically ignoring case; both arguments must be String, or a
 * ClassCastException is thrown.
 */
package app.gui;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator
{
    @SuppressWarnings({"unchecked"})
    public int compare(Object arg0, Object arg1)
    {
        return (((String) arg0).compareToIgnoreCase((String) arg1));
    }
}
