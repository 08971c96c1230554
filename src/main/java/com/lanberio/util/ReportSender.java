package com.lanberio.util;

/**
 * Sends a speed-test session report through the app's reporting channel. The report type (2
 * manual, 3 automatic) goes out as the message mode; a failed run's report is sent once and not
 * queued for resending.
 */
public class ReportSender
{
	public static void send(SessionReportRequest report)
	{
		ServerRequestConfig requestConfig = ServerRequestConfig.createMode2();
		requestConfig.mode = report.reportType;
		requestConfig.message = report.content;
		requestConfig.retry = !report.failed;
		NetworkRequests.startTask(requestConfig);
	}
}
