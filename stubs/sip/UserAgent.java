// Stand-in for the SIP engine's user agent (replaces the SIP/media engine's UserAgent, which is
// not part of this source). It keeps state only: the last server answer and how often it was
// restarted; a restart starts its stack again with the stack's stored account.
package sip;

/**
 * The user agent of the SipStack stand-in. currentMessage holds the headers of the last server
 * answer and stays null until one is set.
 */
public class UserAgent
{
    public final SipStack stack;
    public SipMessage currentMessage = null;
    public int restartCount = 0;

    public UserAgent(SipStack stack)
    {
        this.stack = stack;
    }

    /**
     * A header of the current message. The line argument is the engine's line selector; the
     * stand-in has one line, so any value reads the same message. Null when there is no message
     * or no such header.
     */
    public String getHeader(int line, String name)
    {
        SipMessage message = currentMessage;
        if (message == null) return null;
        return message.getHeader(name);
    }

    /**
     * Restarts the agent: the last server answer is forgotten, the restart is counted and the
     * stack starts (and registers) again with its stored account.
     */
    public void restart()
    {
        currentMessage = null;
        restartCount++;
        stack.start(stack.username, stack.password);
    }
}
