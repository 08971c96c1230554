package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;

/**
 * Constants for the speed test
 */
public interface STConstants 
{
	/**
	 * Descending and ending at zero, so any non-negative value meets the last entry.
	 */
	int[] bitrateThresholds = { 54000, 18000, 6000, 2000, 1000, 500, 0 };
	
	/**
	 * The ping command
	 */
    public static final String[] pingCommands = {"ping", "-c 5", CoreMediator.getInstance().getConfig().getPingTarget()};
}
