/*
 * Holds RadioType, the mobile network kinds handed out as NetworkType. The codes follow
 * declaration order, so inserting or reordering constants would change which type a code yields.
 */
package speech.codec;

/**
 * Connection details. RadioType names the mobile radio technologies that NetworkTypeResolver maps
 * android.telephony.TelephonyManager's NETWORK_TYPE_* codes 0 to 19 to, in that order, plus
 * COMBINED for 100.
 */
public final class ConnectionInfo {
    private ConnectionInfo() {
    }

    public enum RadioType implements NetworkType {
        UNKNOWN_MOBILE_SUBTYPE,
        GPRS,
        EDGE,
        UMTS,
        CDMA,
        EVDO_0,
        EVDO_A,
        RTT,
        HSDPA,
        HSUPA,
        HSPA,
        IDEN,
        EVDO_B,
        LTE,
        EHRPD,
        HSPAP,
        GSM,
        TD_SCDMA,
        IWLAN,
        LTE_CA,
        COMBINED
    }
}
