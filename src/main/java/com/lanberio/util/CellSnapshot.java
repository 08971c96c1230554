/*
 * Records one sample of the serving cell, with its signal value, an index and a validity flag. It
 * reuses a single CellData that set and copyFrom overwrite in place. toString writes the
 * '|'-separated record. A separate static helper reads the live network from CoreMediator and
 * builds a ';'-separated description.
 */
package com.lanberio.util;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.CoreMediator;

public class CellSnapshot
{
	public int index = 0;

	/**
	 * Created once and never replaced, so copies share no CellData object.
	 */
	public CellData cell = new CellData();

	public Integer signal = 0;

	public boolean valid = false;

	public CellSnapshot()
	{
		index = 0;
		valid = false;
	}

	/**
	 * The cell part is compared through isSameCell, not through CellData equality.
	 */
	@Override
	public boolean equals(Object other)
	{
		boolean sameNetwork = false;
		if (other instanceof CellSnapshot)
		{
			CellSnapshot otherSnapshot = (CellSnapshot) other;
			if (other != null)
			{
				sameNetwork = cell.isSameCell(otherSnapshot.cell) && (signal.equals(otherSnapshot.signal)) && (index == otherSnapshot.index)
						&& (valid == otherSnapshot.valid);
			}
		}

		return sameNetwork;
	}

	public void set(CellLocation location, Integer signal, int index, boolean bufferValid)
	{
		this.cell.setLocation(location);
		this.signal = signal;
		this.index = index;
		this.valid = bufferValid;
	}

	public void copyFrom(CellSnapshot other)
	{
		this.cell.copyFrom(other.cell);
		this.signal = other.signal;
		this.index = other.index;
		this.valid = other.valid;
	}

	/**
	 * Example: signal 12, GSM lac 100 and cid 7, index 3, valid gives "12|100#7|3|1".
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		// <CELL_SIGNAL > | <NETWORK_TYPE_SPECIFIC_ID> | <BUFFER_INDEX> | <BUFFER_VALID>
		result.append(signal + "|");
		result.append(cell);
		result.append("|" + index);
		result.append("|" + (valid ? "1" : "0"));

		return result.toString();
	}

	/**
	 * Builds operator, then the cell ids each followed by ';', then "r" when roaming, then the
	 * network type code. A GSM cell with operator "12345", lac 100, cid 7, not roaming, and type
	 * 13 gives "12345;100;7;13". With no usable location the ids become ";;", so three ';' still
	 * appear.
	 */
	public static String describeNetwork()
	{
		TelephonyManager telManager = CoreMediator.getTelephonyManager();
		CellLocation location = (telManager != null) ? CoreMediator.getCellLocation(telManager) : null;

		StringBuilder result = new StringBuilder();

		if (telManager != null)
		{
			result.append(telManager.getNetworkOperator());
		}
		result.append(";");

		if (location != null && location instanceof GsmCellLocation)
		{
			GsmCellLocation gsmLocation = (GsmCellLocation) location;
			result.append(gsmLocation.getLac());
			result.append(";");
			result.append(gsmLocation.getCid());
			result.append(";");
		}
		else if (location != null && location instanceof CdmaCellLocation)
		{
			CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
			result.append(cdmaLocation.getSystemId());
			result.append(";");
			result.append(cdmaLocation.getNetworkId());
			result.append(";");
			result.append(cdmaLocation.getBaseStationId());
			result.append(";");
		}
		else
		{
			// Keeps the field count equal to the GSM case: two empty slots.
			result.append(";;");
		}

		if (CoreMediator.getTelephonyManager() != null)
		{
			if (CoreMediator.isRoaming() == true)
			{
				result.append("r");
			}
		}

		if (telManager != null)
		{
			result.append(telManager.getNetworkType());
		}

		return result.toString();
	}

	@Override
	public int hashCode()
	{
		int result = 23;
		result = 31 * result + signal;
		result = 31 * result + (cell == null ? 0 : cell.hashCode());

		result = 31 * result + index;
		result = 32 * result + (valid ? 1 : 0);

		return result;
	}

}
