// Stand-in for the SIP engine's parsed message (replaces the SIP/media engine's message class,
// which is not part of this source). It only holds the header lines of one server answer.
package sip;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers of one SIP message, by name; the engine keeps the last server answer here.
 */
public class SipMessage
{
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    /** The value of the named header (case-insensitive), or null when the message has none. */
    public String getHeader(String name)
    {
        for (Map.Entry<String, String> e : headers.entrySet())
        {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }
}
