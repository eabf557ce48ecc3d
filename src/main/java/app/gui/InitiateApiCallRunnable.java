/*
 * Runnable that starts an API call through the phone service's SIP stack: it first prepares the
 * service with the call id, then passes the stored request data and type.
 */
package app.gui;

import com.welravel.blacktievoipapp.PhoneService;

public final class InitiateApiCallRunnable implements Runnable
{
    public final PhoneService phoneService;
    public final int callId;
    public final String requestData;
    public final int requestType;

    public InitiateApiCallRunnable(PhoneService phoneService, String requestData, int requestType)
    {
        this.phoneService = phoneService;
        // Always -1, because the only constructor takes no call id; both prepareApiCall and
        // initiateApiCall receive this value.
        this.callId = -1;
        this.requestData = requestData;
        this.requestType = requestType;
    }

    public void run()
    {
        try
        {
            AppLog.getInstance().log(5, "EVENT, InitiateApiCall after SipStack restart");
            phoneService.prepareApiCall(callId);
            // sipStack is read at run time; any exception, including one from a null stack, is
            // logged at level 2.
            phoneService.sipStack.initiateApiCall(callId, requestData, requestType);
        }
        catch (Throwable throwable)
        {
            AppLog.getInstance().logError(2, "InitiateApiCallRun", throwable);
        }
    }
}
