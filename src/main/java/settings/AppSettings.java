/*
 * Keeps static copies of the stored account and dialling settings so screens can read them without
 * a lookup. Each field keeps its initializer until load() runs; load() then overwrites every field
 * from AppLog in one pass. Readers see whatever the last load left. Some empty entries get a
 * fallback: accountName takes the username and appName takes the application label from the
 * package manager.
 */
package settings;

import com.welravel.blacktievoipapp.MyApplication;

import app.gui.AppLog;

/**
 * The account and dialling settings the screens read as plain fields. load() copies them from
 * the stored settings (AppLog); MyApplication calls it at start, AppLog.putSetting after a change.
 */
public final class AppSettings
{
    public static String username = "";
    public static String password = "";
    /** Name shown for the account, the username when none is stored. */
    public static String accountName = "";
    public static String accountSuffix = "";
    public static String appName = "";
    /** 0 native only, 1 to 5 the in-app call rules, above 5 always in-app. */
    public static int useVoip = 5;
    /** Chat type: 3 apisms, 4 nativesms, 5 voipsms, other values of 0 or more voipchat, -1 by the SMS API URL. */
    public static int chatMode = -1;
    public static String accessNumber = "";
    public static String callbackAccessNumber = "";
    public static String callbackNumber = "";
    public static String callbackUrl = "";
    public static String phone2PhoneUrl = "";
    public static String p2pExtension = "";
    public static String rechargeUrl = "";
    public static String smsApiUrl = "";
    /** Above 0 a recents tap first prefills the number, a second tap calls it. */
    public static int prefillRecentNumber = 0;
    public static String integrateIfWifiOnly = "";

    public static void load()
    {
        AppLog appLog = AppLog.getInstance();
        username = appLog.getSetting("username", false);
        password = appLog.getSetting("password", false);
        accountName = appLog.getSetting("accountname", false);
        // Relies on username having been read two lines above; an empty or missing account name
        // makes the account show as the username.
        if (accountName.length() <= 0) accountName = username;
        accountSuffix = appLog.getSetting("accountsuffix", false);
        appName = appLog.getSetting("app_name", false);
        // The label lookup needs MyApplication.appContext, so while it is still null an empty
        // app_name setting leaves appName empty.
        if (appName.length() <= 0 && MyApplication.appContext != null)
            appName = MyApplication.appContext.getApplicationInfo().loadLabel(MyApplication.appContext.getPackageManager()).toString();
        // The 5 and -1 passed here match the field initializers, so an unset key gives the same
        // values before and after load().
        useVoip = appLog.getIntSetting("usevoip", 5, false);
        chatMode = appLog.getIntSetting("chatmode", -1, false);
        accessNumber = appLog.getSetting("accessnumber", false);
        callbackAccessNumber = appLog.getSetting("callbackaccessnumber", false);
        callbackNumber = appLog.getSetting("callbacknumber", false);
        callbackUrl = appLog.getSetting("callbackurl", false);
        phone2PhoneUrl = appLog.getSetting("phone2phoneurl", false);
        p2pExtension = appLog.getSetting("p2pextension", false);
        rechargeUrl = appLog.getSetting("rechargeurl", false);
        smsApiUrl = appLog.getSetting("smsapiurl", false);
        prefillRecentNumber = appLog.getIntSetting("prefillrecentnumber", 0, false);
        integrateIfWifiOnly = appLog.getSetting("integrateifwifionly", false);
    }
}
