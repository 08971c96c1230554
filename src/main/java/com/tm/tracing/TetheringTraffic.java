/*
 * Finds which tethering interface is in use, if any, and how many bytes it has received and sent
 * since a baseline reading. updateTethering first asks the ConnectivityManager, through a
 * getTetheredIfaces method found by reflection, for a tethered interface that exists under
 * /sys/class/net. If that finds nothing, it probes fixed groups of interface names instead. It
 * then sets tetheringUid and, while the interface stays the same, calls recordTetheringTraffic,
 * which keeps the first reading in lastCounters and computes deltaRx and deltaTx from it. Reported
 * names are saved through PrefStore as a '#'-joined string and reloaded at construction.
 */
package com.tm.tracing;

import android.net.ConnectivityManager;

import com.tm.android.WifiWrapper;
import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;
import com.tm.stats.NetworkStats;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.ReflectiveInvoker;
import com.lanberio.util.TimeFormat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TetheringTraffic {
	private final String tag = "RO.TetheringTraffic";

	/**
	 * Group key of the current interface: 1 to 3 from interfaceNamesByUid, 4 for a reported name
	 * in no group, 0 when none is found.
	 */
	private int		tetheringUid = 0;

	private long	deltaRx = 0;

	private long	deltaTx = 0;

	private ReflectiveInvoker connectivityReflector = null;

	/**
	 * Baseline readings: key 1 holds the received count and key 2 the sent count. An empty map
	 * means the next recording sets a new baseline.
	 */
	private HashMap<Integer, Long>	lastCounters = null;

	private WifiWrapper wifiStatus = null;

	private HashMap<Integer, List<String>>	interfaceNamesByUid = null;

	/**
	 * Interface names seen through reflection, loaded from PrefStore and saved back to it.
	 */
	private HashSet<String> knownInterfaces = null;

	private String	lastInterface = "unknown";


	public TetheringTraffic() {
		this.connectivityReflector = this.createConnectivityReflector();
		this.lastCounters = new HashMap<Integer, Long>(2);

		this.knownInterfaces = new HashSet<String>();
		this.loadInterfaceNames();

		this.wifiStatus = (WifiWrapper) CoreMediator.getWifiService();

		this.interfaceNamesByUid = new HashMap<Integer, List<String>>(3);
		List<String> interfaceList = new ArrayList<String>();
		interfaceList.add("wlan0");
		interfaceList.add("wl0.1");
		// Group 1 is the one isWifiCandidate checks: a probed name from it counts only while the
		// WiFi client is off and the hotspot is on.
		this.interfaceNamesByUid.put(1, interfaceList);
		interfaceList = new ArrayList<String>();
		interfaceList.add("rndis0");
		interfaceList.add("usb0");
		this.interfaceNamesByUid.put(2, interfaceList);
		interfaceList = new ArrayList<String>();
		interfaceList.add("bt-pan");
		interfaceList.add("bnep0");
		this.interfaceNamesByUid.put(3, interfaceList);


		for (Integer tmpId : this.interfaceNamesByUid.keySet()) {
			for (String tmpIf : this.interfaceNamesByUid.get(tmpId)) {
				Logger.verbose(tag, "Interface_Uid: " + tmpId + " Interface_Name: " + tmpIf);
			}
		}

	}

	public Integer getTetheringUid() {
		return this.tetheringUid;
	}

	public long getDeltaRx() {
		return this.deltaRx;
	}

	public long getDeltaTx() {
		return this.deltaTx;
	}

	/**
	 * Joins the names with '#', the separator loadInterfaceNames splits on; the order comes from
	 * the HashSet and may differ between calls.
	 */
	public String getInterfaceNames() {
		if (this.knownInterfaces == null) {
			return "";
		}

		StringBuilder listString = new StringBuilder();

		for (String s : this.knownInterfaces) {
			if (listString.length() == 0) {
				listString.append(s);

			} else {
				listString.append("#" + s);
			}
		}

		return listString.toString();
	}

	public void updateTethering() {
		String usedInterface = this.findInterfaceByReflection(this.connectivityReflector);

		// Reflection found nothing, so each group is probed in the map's iteration order.
		if (usedInterface == null) {
			this.tetheringUid = 0;
			for (Integer tmpId : this.interfaceNamesByUid.keySet()) {
				usedInterface = this.gambleInterfaceName(this.interfaceNamesByUid.get(tmpId));

				if (usedInterface != null) {
					Logger.verbose(tag, "Gambling: Interface_UID: " + tmpId + " Interface_Name: " + usedInterface);

					// A single existing name in any group other than 1 is accepted at once.
					if (tmpId != 1) {
						this.tetheringUid = tmpId;

						break;
					}

					if (this.isWifiCandidate()) {
						Logger.verbose(tag, "Gambling (WiFi): Interface_UID: " + tmpId + " Interface_Name: " + usedInterface);

						this.tetheringUid = tmpId;

						break;

					} else {
						Logger.verbose(tag, "WiFi tethering is inactive!");
					}
				}
			}

		} else {

			// The value 4 stays only if the reported name is in no group and isWifiCandidate is
			// false.
			this.tetheringUid = 4;

			for (Integer tmpId : this.interfaceNamesByUid.keySet()) {
				if (this.interfaceNamesByUid.get(tmpId).contains(usedInterface)) {
					Logger.verbose(tag, "Reflection: Interface_UID: " + tmpId + " Interface_Name: " + usedInterface);
					this.tetheringUid = tmpId;

					break;
				}
			}

			if (this.tetheringUid == 4) {
				Logger.verbose(tag, "A new Tethering interface occurs with name: " + usedInterface);

				if (this.isWifiCandidate()) {
					Logger.verbose(tag, "New Tethering interface is for WiFi.");

					this.tetheringUid = 1;
				}
			}

			// Every reported name reaches addInterfaceName, whether or not it is in a group, but
			// only a new name causes a PrefStore write.
			this.addInterfaceName(usedInterface);
		}

		if (usedInterface != null) {
			// When the interface changes and a baseline is stored, this call only resets, so
			// old-interface bytes are not counted against the new one. The next call sets a fresh
			// baseline.
			if (usedInterface.equals(this.lastInterface) == false && (this.lastCounters != null && this.lastCounters.isEmpty() == false)) {
				this.resetCounters();

			} else {
				this.recordTetheringTraffic(usedInterface, "TetheringTraffic_Uid_" + String.valueOf(this.tetheringUid));
			}

			this.lastInterface = usedInterface;

		} else {
			// With no interface, the state goes back to its initial values, so the next interface
			// found starts from a fresh baseline.
			this.tetheringUid = 0;

			this.lastInterface = "unknown";
			this.resetCounters();
		}
	}

	private void resetCounters() {
		this.deltaRx = 0L;
		this.deltaTx = 0L;

		if (this.lastCounters == null) {
			this.lastCounters = new HashMap<Integer, Long>(2);
		}

		this.lastCounters.clear();
	}


	/**
	 * True only while the hotspot is on and the WiFi client is off, or no WiFi wrapper exists.
	 */
	private boolean isWifiCandidate() {
		boolean wsEnabled	= (this.wifiStatus == null ? false : this.wifiStatus.isWifiEnabled());
		boolean wtOn		= NetworkTools.isWifiHotspotOn();

		return (wsEnabled == false && wtOn);
	}

	/**
	 * Rebuilds knownInterfaces from the '#'-separated preference string and skips duplicate names.
	 */
	private void loadInterfaceNames() {
		String interfaceNameSet = PrefStore.getUnknownTetheringInterface();

		if (interfaceNameSet != null) {
			Logger.verbose(tag, "There are interface names: " + interfaceNameSet);

			String[] tmpList = interfaceNameSet.split("#");

			if (tmpList != null) {
				String tmpName = null;

				if (this.knownInterfaces == null) {
					this.knownInterfaces = new HashSet<String>(tmpList.length);
				}

				for (int i = 0; i < tmpList.length; i++) {
					tmpName = tmpList[i];

					Logger.verbose(tag, "Interface name to add: " + tmpName);

					if (this.knownInterfaces.contains(tmpName) == false) {
						this.knownInterfaces.add(tmpName);
					}
				}
			}

		} else {
			Logger.verbose(tag, "There are no interface names.");
		}
	}

	/**
	 * The whole joined set is saved on each new name, so the stored string stays in step with
	 * knownInterfaces.
	 */
	private void addInterfaceName(String interfaceName) {
		if (this.knownInterfaces == null) {
			this.knownInterfaces = new HashSet<String>(1);
		}

		if (this.knownInterfaces.contains(interfaceName) == false) {
			Logger.verbose(tag, "Add occured interface name: " + interfaceName);

			this.knownInterfaces.add(interfaceName);
			PrefStore.setUnknownTetheringInterface(this.getInterfaceNames());
		}
	}

	private void recordTetheringTraffic (String usedInterface, String usedTag) {
		Logger.verbose(tag, "Tethering is active and interface name is valid. Interface name: " + usedInterface);

		// Map slot 1 and deltaRx follow the received count.
		long rxCounter = NetworkStats.getRxBytes(usedInterface);
		long txCounter = NetworkStats.getTxBytes(usedInterface);

		if (this.lastCounters == null) {
			this.lastCounters = new HashMap<Integer, Long>(2);
		}

		// The baseline is stored only when the map is empty, so deltas count from the first
		// reading after a reset, not from the previous call. For example, a baseline of 1000
		// received bytes followed by readings of 1500 and then 1800 gives deltaRx 500 and then
		// 800; the call that sets the baseline gives 0.
		if (this.lastCounters != null && this.lastCounters.isEmpty()) {
			this.lastCounters.put(1, rxCounter);
			this.lastCounters.put(2, txCounter);

			Logger.verbose(tag, "mRxTetheringCounter = " + this.lastCounters.get(1));
			Logger.verbose(tag, "mTxTetheringCounter = " + this.lastCounters.get(2));
		}

		this.deltaRx = 0L;
		this.deltaTx = 0L;

		if (this.lastCounters != null && this.lastCounters.containsKey(1)) {
			Logger.verbose(tag, "TETHERING_Rx_UID is available.");

			this.deltaRx = (rxCounter - this.lastCounters.get(1));
		}

		if (this.lastCounters != null && this.lastCounters.containsKey(2)) {
			Logger.verbose(tag, "TETHERING_Tx_UID is available.");

			this.deltaTx = (txCounter - this.lastCounters.get(2));
		}

		Logger.verbose(tag, "deltaRxTethering = " + this.deltaRx);
		Logger.verbose(tag, "deltaTxTethering = " + this.deltaTx);

		// Writes one CSV row per call with the time, interface, raw counters and deltas, under a
		// file tag that carries the group key.
		String[] dataSet = new String[]{
				TimeFormat.format(System.currentTimeMillis()),
				usedInterface,
				Long.toString(rxCounter),
				Long.toString(txCounter),
				Long.toString(this.deltaRx),
				Long.toString(this.deltaTx)
		};
		List<String[]> tmpList = new ArrayList<String[]>(1);
		tmpList.add(dataSet);

		if (usedTag != null) {
			Logger.logToFile(
							usedTag,
					"Time," + "Interface," + "RxBytes," + "TxBytes," + "Rx_Bytes_delta,"+ "Tx_Bytes_delta",
					tmpList
			);
		}
	}

	// Asks the ConnectivityManager via reflection for its tethered interfaces
	private String findInterfaceByReflection(ReflectiveInvoker invoker) {
		// Returns the first reported name that exists under /sys/class/net. It returns null when
		// there is no invoker or method, when the call throws one of the two caught exceptions, or
		// when no reported name exists.
		String[] returnArray = null;

		if (invoker != null) {
			Method targetMethod = invoker.findMethod("getTetheredIfaces", new Class[]{});

			if (targetMethod != null) {
				Logger.verbose(tag, " Method available by reflection.");
				
				try {
					final Object retArr;
					retArr = targetMethod.invoke(invoker.getTarget());

					returnArray = (String[])retArr;

				} catch (IllegalAccessException e) {
					Logger.verbose(tag, e.toString());

				} catch (InvocationTargetException e) {
					Logger.verbose(tag, e.toString());
					Logger.verbose(tag, e.getCause().toString());
				}

				if (returnArray != null) {
					for (int i = 0; i < returnArray.length; i++) {
						Logger.verbose(tag, " Interface name found by reflection: " + returnArray[i]);

						if (this.interfaceExists(returnArray[i])) {
							return returnArray[i];
						}
					}

					Logger.verbose(tag, " No interface name found by reflection.");
				}
			}
		}

		return null;
	}

	/**
	 * Returns a name only when exactly one candidate exists. If both wlan0 and wl0.1 exist, the
	 * group is ambiguous and the result is null.
	 */
	private String gambleInterfaceName(List<String> possibleInterfaces) {
		if (possibleInterfaces == null)
			return null;


		List<String> detectiveList = new ArrayList<String>();

		for (String tmpIn : possibleInterfaces) {
			if (this.interfaceExists(tmpIn)) {
				detectiveList.add(tmpIn);
			}
		}

		if (detectiveList.size() == 0) {
			Logger.verbose(tag, "Gambling unsuccessful. No interface found.");

		} else if (detectiveList.size() == 1) {
			Logger.verbose("RO.DataTrace", "Gambling successful with the interface name: " + detectiveList.get(0));
			Logger.verbose(tag, "Gambling successful with the interface name: " + detectiveList.get(0));

			return detectiveList.get(0);

		} else {
			Logger.verbose(tag, "Gambling find more than one interface name. No interface name will be used!");
		}

		return null;
	}

	/**
	 * An interface counts as present when the kernel lists an entry for it under /sys/class/net.
	 */
	private boolean interfaceExists(String interfaceName) {
		File file = new File("/sys/class/net/" + interfaceName);
		boolean exists = file.exists();

		Logger.verbose(tag, "doesFileExist" + " - file: " + interfaceName + " exists: " + exists);

		return exists;
	}

	private ReflectiveInvoker createConnectivityReflector () {
		ReflectiveInvoker reflectiveInvoker = null;

		final ConnectivityManager connectivity = CoreMediator.getConnectivityManager();

		if (connectivity != null) {
			try {
				// Loads the manager's runtime class by name so that the method lookup runs on it.
				// If the manager is null or loading fails, the invoker stays null and
				// updateTethering falls back to probing names.
				Class<?> finalClass = Class.forName(connectivity.getClass().getName());

				if (finalClass != null) {
					reflectiveInvoker = new ReflectiveInvoker(connectivity, finalClass);
				}
			} catch (ClassNotFoundException e) {
			}
		}

		return reflectiveInvoker;
	}
}
