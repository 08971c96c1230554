/*
 * Holds a SIM's operator code, name and country code; sameAs requires all three strings to match
 * exactly.
 */
package com.tm.prefs;

public class SimInfo {
	public final long timeoutMillis = 1000 * 60 * 60;
	public String operator;
	public String operatorName;
	public String countryIso;
	
	protected boolean sameAs(SimInfo simInfo){
		return	operator.compareTo(simInfo.operator) == 0 && 
				operatorName.compareTo(simInfo.operatorName) == 0 &&
				countryIso.compareTo(simInfo.countryIso) == 0;
	}
}
