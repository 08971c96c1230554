package com.tm.monitoring.calls;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Classifies a called number with libphonenumber: whether it belongs to the SIM's country and
 * whether it is a mobile number. The results of the last successful classify are kept for
 * getNationalState and getMobileFlag.
 */
public class PhoneNumberClassifier {

	private static PhoneNumberClassifier instance = null;

	private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

	private long nationalState = -1;
	private long mobileFlag = -1;

	public static synchronized PhoneNumberClassifier getInstance() {
		if (instance == null) {
			instance = new PhoneNumberClassifier();
		}
		return instance;
	}

	/**
	 * The number is read as dialled in the network's country. National state 1 means the number
	 * belongs to the SIM's country, 0 a foreign one. Mobile flag 1 means a mobile number, 2 a
	 * number that can be fixed or mobile (as in the US), 0 any other type. Returns false, leaving
	 * the last results as they were, for a number that cannot be parsed or is not valid.
	 */
	public synchronized boolean classify(String number, String networkCountry, String simCountry) {
		try {
			Phonenumber.PhoneNumber parsed = util.parse(number, networkCountry);
			if (!util.isValidNumber(parsed)) {
				return false;
			}
			nationalState = (parsed.getCountryCode() == util.getCountryCodeForRegion(simCountry)) ? 1 : 0;
			switch (util.getNumberType(parsed)) {
				case MOBILE:
					mobileFlag = 1;
					break;
				case FIXED_LINE_OR_MOBILE:
					mobileFlag = 2;
					break;
				default:
					mobileFlag = 0;
					break;
			}
			return true;
		} catch (NumberParseException e) {
			return false;
		}
	}

	public synchronized long getNationalState() {
		return nationalState;
	}

	public synchronized long getMobileFlag() {
		return mobileFlag;
	}
}
