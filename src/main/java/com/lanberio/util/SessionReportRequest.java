package com.lanberio.util;

/**
 * A speed-test session report on its way to ReportSender: the report type (2 manual, 3
 * automatic), the report text and whether the run failed.
 */
public class SessionReportRequest
{
	public int reportType;
	public String content;
	public boolean failed;

	public static SessionReportRequest create()
	{
		return new SessionReportRequest();
	}
}
