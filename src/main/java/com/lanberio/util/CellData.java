/*
 * Holds the identity of one serving cell as either a GSM pair (lac, cid) or a CDMA set (system,
 * network, base station, longitude, latitude). The type field says which group is meaningful. It
 * is filled from an Android CellLocation or parsed from the '#'-separated text that toString
 * writes. isSameCell compares only the fields of the active type.
 */
package com.lanberio.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class CellData
{

	public final int UNKNOWN_TYPE = -1;

	public final int GSM_TYPE = 1;

	public final int CDMA_TYPE = 2;

	/**
	 * UNKNOWN_TYPE means neither field group applies, and isSameCell then never reports a match.
	 */
	public int type = UNKNOWN_TYPE;

	// CdmaCellLocation data
	public int baseStationId = -1;

	public int systemId = -1;

	public int networkId = -1;

	/**
	 * Integer.MAX_VALUE marks a coordinate that no CDMA location has set yet.
	 */
	public int baseStationLatitude = Integer.MAX_VALUE;

	public int baseStationLongitude = Integer.MAX_VALUE;

	// GsmCellLocation data
	public int lac = -1;

	public int cid = -1;

	public void setLocation(CellLocation location)
	{
		// The type is reset first, so a null or unrecognised location ends as UNKNOWN. The GSM and
		// CDMA fields keep whatever values they held before.
		this.type = UNKNOWN_TYPE;

		if (location != null)
		{
			if (location instanceof GsmCellLocation)
			{
				GsmCellLocation gsmLocation = (GsmCellLocation) location;
				this.type = GSM_TYPE;
				this.lac = gsmLocation.getLac();
				this.cid = gsmLocation.getCid();
			}
			else if (location instanceof CdmaCellLocation)
			{
				CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
				this.type = CDMA_TYPE;
				this.baseStationId = cdmaLocation.getBaseStationId();
				this.systemId = cdmaLocation.getSystemId();
				this.networkId = cdmaLocation.getNetworkId();
				this.baseStationLatitude = cdmaLocation.getBaseStationLatitude();
				this.baseStationLongitude = cdmaLocation.getBaseStationLongitude();
			}
		}
	}

	/**
	 * Copies every field one by one, whatever the type. The source must not be null.
	 */
	public void copyFrom(CellData source)
	{
		this.type = source.type;
		this.baseStationId = source.baseStationId;
		this.systemId = source.systemId;
		this.networkId = source.networkId;
		this.baseStationLatitude = source.baseStationLatitude;
		this.baseStationLongitude = source.baseStationLongitude;
		this.lac = source.lac;
		this.cid = source.cid;
	}

	/**
	 * GSM gives "lac#cid", for example "100#7". CDMA gives "sid#nid#bsid#lon#lat#" with a trailing
	 * '#'. UNKNOWN gives "null".
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		String result = "";

		if (type == UNKNOWN_TYPE)
		{
			result = builder.append("null").toString();
		}
		else
		{
			if (type == GSM_TYPE)
			{
				builder.append(lac + "#");
				builder.append(cid);
			}
			else if (type == CDMA_TYPE)
			{
				builder.append(systemId + "#");
				builder.append(networkId + "#");
				builder.append(baseStationId + "#");
				builder.append(baseStationLongitude + "#");
				builder.append(baseStationLatitude + "#");
			}

			result = builder.toString();
		}

		return result;
	}

	/**
	 * The section count picks the type. Because split drops trailing empty strings, the CDMA text
	 * with its final '#' still gives 5 sections, so toString output parses back. "null" gives 1
	 * section and becomes UNKNOWN. A non-numeric part throws NumberFormatException after type and
	 * any earlier fields have already been assigned.
	 */
	public void parse(String input)
	{
		if (input == null || input == "")
		{
			type = UNKNOWN_TYPE;
		}
		else
		{
			String[] sections = input.split("\\#");

			if (sections.length == 2)
			{
				type = GSM_TYPE;
				lac = Integer.parseInt(sections[0]);
				cid = Integer.parseInt(sections[1]);
			}
			else if (sections.length == 5)
			{
				type = CDMA_TYPE;
				systemId = Integer.parseInt(sections[0]);
				networkId = Integer.parseInt(sections[1]);
				baseStationId = Integer.parseInt(sections[2]);
				baseStationLongitude = Integer.parseInt(sections[3]);
				baseStationLatitude = Integer.parseInt(sections[4]);
			}
			else
			{
				type = UNKNOWN_TYPE;
			}
		}

	}

	/**
	 * False for null, for differing types, and when both are UNKNOWN.
	 */
	public boolean isSameCell(CellData other)
	{
		boolean sameCell = false;

		if (other != null)
		{
			if (type == other.type)
			{
				if (type == GSM_TYPE)
				{
					sameCell = (lac == other.lac) && (cid == other.cid);
				}
				else if (type == CDMA_TYPE)
				{
					sameCell = (systemId == other.systemId) && (networkId == other.networkId) && (baseStationId == other.baseStationId)
							&& (baseStationLongitude == other.baseStationLongitude) && (baseStationLatitude == other.baseStationLatitude);
				}
			}
		}

		return sameCell;
	}

	/**
	 * Latitude and longitude are not mixed into the hash.
	 */
	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + type;
		result = 31 * result + baseStationId;
		result = 31 * result + systemId;
		result = 31 * result + networkId;
		result = 31 * result + lac;
		result = 31 * result + cid;

		return result;
	}

}
