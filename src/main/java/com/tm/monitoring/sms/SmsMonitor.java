package com.tm.monitoring.sms;

import com.lanberio.util.DataHelper;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;

/**
 * The monitor's SMS records: the SMS CDRs kept in the store, read when asked, so a reset of the
 * store (CoreMediator.clearSmsRecords) is seen at once. The app asks for no SMS permission, so it
 * books no messages of its own.
 */
public class SmsMonitor {

	public CdrRecord[] getRecords() {
		DataHelper dataHelper = CoreMediator.getDataHelper();
		return (dataHelper != null) ? dataHelper.loadSmsCdrs() : null;
	}
}
