/*
 * Maps an integer network code to a ConnectionInfo.RadioType, returned as a NetworkType. Codes 0
 * to 19 each select one radio type in a fixed order, 100 selects COMBINED, and every other value
 * yields null.
 */
package speech.codec;

public final class NetworkTypeResolver implements NetworkTypeLookup {

	@Override
	public final NetworkType fromNumber(int i) {
		ConnectionInfo.RadioType radioType;
		// Each case assigns and then breaks, so exactly one result comes from each code.
		switch (i) {
			case 0:
				radioType = ConnectionInfo.RadioType.UNKNOWN_MOBILE_SUBTYPE;
				break;
			case 1:
				radioType = ConnectionInfo.RadioType.GPRS;
				break;
			case 2:
				radioType = ConnectionInfo.RadioType.EDGE;
				break;
			case 3:
				radioType = ConnectionInfo.RadioType.UMTS;
				break;
			case 4:
				radioType = ConnectionInfo.RadioType.CDMA;
				break;
			case 5:
				radioType = ConnectionInfo.RadioType.EVDO_0;
				break;
			case 6:
				radioType = ConnectionInfo.RadioType.EVDO_A;
				break;
			case 7:
				radioType = ConnectionInfo.RadioType.RTT;
				break;
			case 8:
				radioType = ConnectionInfo.RadioType.HSDPA;
				break;
			case 9:
				radioType = ConnectionInfo.RadioType.HSUPA;
				break;
			case 10:
				radioType = ConnectionInfo.RadioType.HSPA;
				break;
			case 11:
				radioType = ConnectionInfo.RadioType.IDEN;
				break;
			case 12:
				radioType = ConnectionInfo.RadioType.EVDO_B;
				break;
			case 13:
				radioType = ConnectionInfo.RadioType.LTE;
				break;
			case 14:
				radioType = ConnectionInfo.RadioType.EHRPD;
				break;
			case 15:
				radioType = ConnectionInfo.RadioType.HSPAP;
				break;
			case 16:
				radioType = ConnectionInfo.RadioType.GSM;
				break;
			case 17:
				radioType = ConnectionInfo.RadioType.TD_SCDMA;
				break;
			case 18:
				radioType = ConnectionInfo.RadioType.IWLAN;
				break;
			case 19:
				radioType = ConnectionInfo.RadioType.LTE_CA;
				break;
			// Codes 20 to 99, negative numbers and anything above 100 fall through to null, so
			// callers must check the result for null before using it.
			default:
				if (i != 100) {
					radioType = null;
				} else {
					radioType = ConnectionInfo.RadioType.COMBINED;
				}
				break;
		}
		return radioType;
	}
}
