/*
 * Compares strings case-insensitively, using only the text after the first space.
 */
package app.gui;

import java.util.Comparator;

public final class TrimmedStringComparator implements Comparator
{
    @SuppressWarnings({"unchecked"})
    public int compare(Object arg0, Object arg1)
    {
        String s0 = (String) arg0;
        String s1 = (String) arg1;

        // Text is stripped only when the space is neither first nor last: "Mr Smith" compares as
        // Smith, while " Smith" and "Smith " keep their full form.
        if ((s0.indexOf(" ") > 0) && (s0.indexOf(" ") < (s0.length() - 1)))
            s0 = s0.substring(s0.indexOf(" ") + 1).trim();
        if ((s1.indexOf(" ") > 0) && (s1.indexOf(" ") < (s1.length() - 1)))
            s1 = s1.substring(s1.indexOf(" ") + 1).trim();
        return s0.compareToIgnoreCase(s1);

    }
}
