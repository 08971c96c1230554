/*
 * Collects one record per finished task, sending each as a Base64 pipe string on the "LOGAT"
 * channel and writing its semicolon form to a per-day file with a matching CSV header. A version
 * marker is sent once before the first record after construction or after clearRecords. appendTo
 * also calls clearRecords, after adding the optional ATCFG block to the caller's report.
 */
package com.tm.autotest;

import android.util.Base64;
import android.util.Log;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AutoTestLogger
{
	private final int version;
	public TaskQueue config = null;
	List<TaskRecord> records; // All records are written here, one per task
	String extraConfig; // Any additional data to note in the context of this test's configuration
	/**
	 * Set again by clearRecords, so each cleared batch starts with a fresh "v{...}" message.
	 */
	private boolean headerPending; // If the version entry still needs to be logged

	AutoTestLogger()
	{
		extraConfig = "";
		headerPending = true;

		this.version = 4;

		records = new ArrayList<>();
	}

	/**
	 * Adds one record after a task finishes and appends it to the dump file of the day.
	 */
	void addRecord(TaskRecord aRecord)
	{
		if (records != null && aRecord != null)
		{
			if (headerPending)
			{
				logVersion();
			}

			records.add(aRecord);

			// The index is the record's zero-based position, so the third record since the last
			// clear goes out as "e2{...}". Without a mediator, the record is still kept and
			// written to the file.
			if(CoreMediator.getInstance() != null)
			{
				CoreMediator.getInstance().sendData("LOGAT", "e" + (records.size() - 1) + "{" + Base64.encodeToString(aRecord.toPipeString().getBytes(), android.util.Base64.NO_WRAP) + "}");
			}

			List<String[]> dataToSave = new ArrayList<>();
			dataToSave.add(new String[]{aRecord.toSemicolonString()});

			// The yyyy_MM_dd date in the name gives a new file name each day, and the header is
			// passed on every call.
			String dataname = "AutoTestDump_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date(System.currentTimeMillis()));
			Logger.logToFile(dataname, csvHeader(), dataToSave);
		}
	}

	private void logVersion()
	{
		if (CoreMediator.getInstance() != null)
		{
			CoreMediator.getInstance().sendData("LOGAT", "v{" + version + "}");

		}
		// Cleared even when no mediator exists, so the marker is not retried on later records.
		headerPending = false;
	}

	public void clearRecords()
	{
		if (records != null)
		{
			records.clear();
		}
		headerPending = true;
	}

	//creates Header of CSV file, when the log file is created
	private String csvHeader(){
		StringBuilder outString = new StringBuilder();

		outString.append("TaskType").append(";")
				.append("TaskID").append(";")
				.append("TaskInit TS").append(";")
				.append("TaskEnd TS").append(";")
				.append("TaskFinished").append(";")
				.append("TaskResult").append(";")
				.append("BlockingTaskType").append(";")
				.append("BlockingTaskID").append(";")
				.append("BatteryLevel [%]").append(";")
				.append("BatteryState").append(";")
				.append("BatteryPluggedState").append(";")
				.append("RadioOn").append(";")
				.append("AppUpTimeSinceLastProfileTransmission [s]").append(";")
				.append("AppRestartsSinceLastProfileTransmission [n]").append(";")
				.append("DeviceRestartsSinceLastProfileTransmission [n]").append(";")
				.append("AppUptime [s]").append(";")
				.append("MemoryTotalPrivateDirty [kB]").append(";")
				.append("MemoryTotalSharedDirty [kB]").append(";")
				.append("MemoryTotalPss [kB]");
		return outString.toString();
	}

	public void appendTo(StringBuilder outString)
	{
		String dedicatedBlock = buildExtraConfig();
		if (dedicatedBlock != null && dedicatedBlock.length() > 0)
		{
			outString.append(dedicatedBlock);
		}

		// Emptying the records here also re-arms the version header for the next batch.
		clearRecords();
	}

	private String buildExtraConfig()
	{
		StringBuilder retval = new StringBuilder();
		// extraConfig must be non-null here; an empty value yields an empty string, which appendTo
		// then skips.
		if (extraConfig.length() > 0)
		{
			retval.append("ATCFG{").append(extraConfig).append("}");
		}
		return retval.toString();
	}

	void setExtraConfig(final String aExtraConfig)
	{
		extraConfig = aExtraConfig;
	}

	public void logEntry(AutoTestLogEntry entry)
	{
		// LogCat output depends on a queue being attached through config with its logEnabled flag
		// set.
		if (config != null && config.logEnabled)
		{
			Log.i("RO_APCLog", entry.toString());
		}
	}
}
