// Stand-in for the SIP/media engine (replaces the app's SIP stack, which is not part of this
// source). It keeps state only - started and registered - and records every request it was given
// in public lists, so the app can run and tests can check what was asked. No network,
// no audio.
package sip;

import java.util.ArrayList;
import java.util.List;

/**
 * State-only SIP stack. start registers when both username and password are non-empty; every
 * request is appended to requests as one text line and also kept in the list for its kind.
 */
public class SipStack
{
    public UserAgent userAgent = new UserAgent(this);

    public String username = "";
    public String password = "";
    public boolean started = false;
    public boolean registered = false;

    /** Every request in order, e.g. "call 555 false", "hangup", "dtmf -1 5". */
    public final List<String> requests = new ArrayList<String>();
    /** Digits passed to sendDtmf. */
    public final List<String> dtmfs = new ArrayList<String>();
    /** {callId, data, type} of each initiateApiCall. */
    public final List<String[]> apiCalls = new ArrayList<String[]>();
    /** {peer, text} of each sendChat. */
    public final List<String[]> chats = new ArrayList<String[]>();
    public final List<String> transfers = new ArrayList<String>();
    public final List<String> conferences = new ArrayList<String>();
    public final List<String> forwards = new ArrayList<String>();

    /** Starts the stack with an account; it registers when both values are non-empty. */
    public void start(String username, String password)
    {
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        started = true;
        registered = this.username.length() > 0 && this.password.length() > 0;
        requests.add("start " + this.username);
    }

    public boolean isRegistered()
    {
        return registered;
    }

    /** Unregisters the account; the stack stays started. */
    public void unregister(int account, String reason)
    {
        registered = false;
        requests.add("unregister " + account + " " + reason);
    }

    /** Stops the stack: the registration ends. */
    public void stop()
    {
        started = false;
        registered = false;
        requests.add("stop");
    }

    public void setBackgroundMode(boolean background)
    {
        requests.add("background " + background);
    }

    public void sendDtmf(int callId, String digit)
    {
        dtmfs.add(digit);
        requests.add("dtmf " + callId + " " + digit);
    }

    public void initiateApiCall(int callId, String data, int type)
    {
        apiCalls.add(new String[]{Integer.toString(callId), data, Integer.toString(type)});
        requests.add("apicall " + callId + " " + type + " " + data);
    }

    /** Places a call; returns whether it was placed, which needs the registration. */
    public boolean call(String number, boolean video)
    {
        requests.add("call " + number + " " + video);
        return registered;
    }

    /** Ends the call in progress. */
    public void hangup()
    {
        requests.add("hangup");
    }

    public void sendChat(String peer, String text)
    {
        chats.add(new String[]{peer, text});
        requests.add("chat " + peer + " " + text);
    }

    /** Transfers the call in progress to number. */
    public void transfer(String number)
    {
        transfers.add(number);
        requests.add("transfer " + number);
    }

    /** Adds number to the call in progress as a conference. */
    public void conference(String number)
    {
        conferences.add(number);
        requests.add("conference " + number);
    }

    /** Forwards the call in progress to number. */
    public void forward(String number)
    {
        forwards.add(number);
        requests.add("forward " + number);
    }
}
