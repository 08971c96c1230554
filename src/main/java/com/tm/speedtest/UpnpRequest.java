package com.tm.speedtest;

/**
 * A collection of utility functions regarding uPnP
 * 
 */
public class UpnpRequest {

	/**
	 * Vendor OUI lower limits as 48 bit longs
	 */
	private static final long[] lowerBounds = {
		17414750208L,
		90395639808L,
		112994549760L,
		121500598272L,
		134200950784L,
		158880235520L,
		9443945218048L,
		40016495509504L,
		57388346376192L,
		57731943759872L,
		101470632411136L,
		172381297442816L,
		206730784931840L,
		211265246986240L,
		219962790641664L,
	};
	
	/**
	 * Vendor OUI upper limits as 48 bit longs
	 */
	private static final long[] upperBounds = {
		17431527423L,
		90412417023L,
		113011326975L,
		121517375487L,
		134217727999L,
		158897012735L,
		9443961995263L,
		40016512286719L,
		57388363153407L,
		57731960537087L,
		101470649188351L,
		172381314220031L,
		206730801709055L,
		211265263763455L,
		219962807418879L,
	};

	/**
	 * Checks if the given mac address belongs to a known vendor OUI
	 * 
	 * @param bssid the bssid to check
	 */
    public static boolean isKnownVendorMac(String bssid) {
    	return matchesVendorRange(bssid);
    }
    
    /**
     * Returns the port to connect to
     * @return the port
     */
    public static int getPort(String host) {
		// Fixed port; the host argument is not used. The Host header in buildSoapRequest repeats
		// 49000, so change both together.
		return 49000;
	}
    
    /**
     * Constructs the HTTP request
     * @param host the host address
     * @return the whole HTTP header string
     */
	public static String buildRequest(String clientAddress, String host) {
		// Only host reaches the request; clientAddress is not used.
		return buildSoapRequest(host);
	}

	/**
	 * Creates a request for the uPnP data
	 * 
	 * @param host the target host address
	 */
	private static String buildSoapRequest(String host) {

        String Method = "POST";
        String rpcfile ="/igdupnp/control/WANCommonIFC1";
        String dhost =  host;
        String RequestBodyStart = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        String RequestActionStart ="<s:Body><u:";
        String RequestDevice ="urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
        String RequestAction ="GetCommonLinkProperties";

		StringBuilder sb = new StringBuilder();
		sb.append(Method);
		sb.append(" ");
		sb.append(rpcfile);
		sb.append(" HTTP/1.1\r\n");
		sb.append("Host: " + dhost + ":49000\r\n");
		// Asking the server to close lets the caller read the reply until end of stream.
		sb.append("Connection: close\r\n");
		// Fixed length; it has to be recomputed whenever the body text below changes.
		sb.append("Content-Length: " + 250 + "\r\n");
		sb.append("SOAPAction: "+RequestDevice+"#"+RequestAction+"\r\n");
		sb.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
		sb.append("Accept: */*\r\n");
		// The empty line ends the headers; the SOAP body follows.
		sb.append("\r\n");
		sb.append(RequestBodyStart+RequestActionStart+RequestAction+" xmlns:u=\""+RequestDevice+"\"/>" + "</s:Body>" + "</s:Envelope>" + "\r\n");
		
		return sb.toString();
	}

	/**
	 * Compares if the mac address matches a known vendor OUI range
	 * 
	 * @param bssid the bssid to compare
	 */
	private static boolean matchesVendorRange(String bssid) {
		boolean result = false;

		// A null input is never a match.
		if (bssid == null)
			return result;

		// Colons are removed, so a 17-character colon form becomes 12 hex digits. Dash-separated
		// input stays 17 long and fails the check.
		bssid = bssid.trim().replace(":", "");

		// do a sanity check
		if (bssid.length() == 12) {

			long mac = 0;

			try {
				// get the long value from the string
				mac = Long.parseLong(bssid, 16);
			} catch (Exception ex) {
				return result;
			}

			// and compare it to the ranges
			for (int i = 0; i < 15; i++) {
				// Bounds are paired by index and both ends are inclusive. The loop count must
				// match both array lengths.
				if (mac >= lowerBounds[i] && upperBounds[i] >= mac) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
