/*
 * Extends TaskRecord with a call test's numbers, two result codes and two timestamps, and appends
 * them after the base record in either pipe-separated or semicolon-separated form.
 */
package com.tm.autotest;

import com.lanberio.util.DateUtil;

public class CallRecord extends TaskRecord
{
	/**
	 * Starts with one element, so each record emits at least one number column.
	 */
	public String[] numbers = new String[]
	{
		""	
	};
	
	public int firstCode = -1;
	public int secondCode = -1;
	public long firstTime = -1;
	public long secondTime = -1;
	
	public CallRecord(AutoTestTask task)
	{
		super(task);
	}	

	
	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	void applyTask(AutoTestTask task)
	{
		super.applyTask(task);		
	}

	
	@Override
	String toPipeString()
	{		
		StringBuilder sb = buildPipeRecord();
		
		// Writes one column per number, so the column count varies with the array length.
		for (String singleNumber : numbers)
		{
			sb.append("|").append(singleNumber);
		}
		
		// A value of -1 marks an unset code or time. The pipe form formats the times with
		// DateUtil, while the semicolon form writes the raw longs.
		sb.append("|").append(firstCode)
		  .append("|").append(secondCode)
		  .append("|").append(DateUtil.formatTimestamp(firstTime))
		  .append("|").append(DateUtil.formatTimestamp(secondTime));
		
		return sb.toString();
	}

	
	@Override
	String toSemicolonString()
	{
		StringBuilder sb = buildSemicolonRecord();
		
		for (String singleNumber : numbers)
		{
			sb.append(";").append(singleNumber);
		}
		
		sb.append(";").append(firstCode).append(";").append(secondCode)
		  .append(";").append(firstTime).append(";").append(secondTime);
		
		return sb.toString();
	}

}
