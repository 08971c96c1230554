/*
 * Measures how much the visible access points and their signal levels changed between the two most
 * recent scans. Each scan replaces the current BSSID-to-level map and keeps the old one as
 * previous; computeDivergence compares the two over the union of BSSIDs, giving a BSSID absent
 * from one side level 150, and returns an averaged Jeffrey-style divergence scaled by 2000.
 * getSimilarity maps that onto 0..100, and formatHistogram packs the latest entry count and the
 * divergence capped at 255 into a hex string.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import com.lanberio.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiHistogramRxLevel {

    private final double logTwo;
    private final int minLevel;
    private final int maxLevel;

    private HashMap<String,BssidEntry> previousEntries;
    private HashMap<String,BssidEntry> currentEntries;
	private long entryCount;

	public WifiHistogramRxLevel(List<ScanResult> scanResultList) {
		// Levels are absolute dBm values, clamped to [minLevel, maxLevel]
		minLevel = 40;
		maxLevel = 150; // level used for missing bssids
		
		logTwo = Math.log(2.0);

		previousEntries = null;
		currentEntries = null;
		
		entryCount = 0;

		// Starting with an empty map makes the first insert copy it into previousEntries, so
		// before a second scan every BSSID is compared against the missing level 150 instead of
		// the divergence being 0.
		currentEntries = new HashMap<String, BssidEntry>(); 
		insertScanResults(scanResultList);
		
	}
	
	public void updateScanResults(List<ScanResult> scanResultList) {
		insertScanResults(scanResultList);
	}
	
	private void insertScanResults(List<ScanResult> scanResultList) {
		Logger.verbose("RO.WifiHistogramRxLevel", "=============================================");
		Logger.verbose("RO.WifiHistogramRxLevel", "Insert new ScanResult in WifiHistogramRxLevel"); 
		// A null list changes nothing, leaving both maps and entryCount as they were.
		if (scanResultList != null) {
			previousEntries = null;
			previousEntries = copyEntries(currentEntries);
			currentEntries = null;
			currentEntries = new HashMap<String,BssidEntry>();

			for (ScanResult result : scanResultList) {
				// Levels are stored as absolute values, so -65 dBm becomes 65, then clamped by
				// BssidEntry to 40..150; a BSSID repeated in one scan keeps its last level.
				currentEntries.put(result.BSSID, new BssidEntry(result.BSSID, Math.abs(result.level))); 
			}

			// Counts distinct BSSIDs of the latest scan only.
			entryCount = currentEntries.size();
		}
	}
	
	private HashMap<String, BssidEntry> copyEntries(HashMap<String, BssidEntry> sourceMap) {
		HashMap<String, BssidEntry> newMap = null;
		
		if (sourceMap!=null) {
			newMap = new HashMap<String, BssidEntry>();
			
			Set<String> keySet = sourceMap.keySet();
		
			for (String bssid : keySet) {
				newMap.put(bssid, new BssidEntry(bssid, sourceMap.get(bssid).getLevel()));
			}
		}
		
		return newMap;
	}
	
	private long computeDivergence() {
		
		long jeffrey = 0L;
        double result; 	
        double term1, term2;
        double m, pValue, qValue;
        

		// previousEntries is null only when the constructor got a null list and no scan has been
		// inserted since.
		if ( (currentEntries==null) || (previousEntries==null) ) {
			jeffrey = 0L;
		} else {
        
            // Create a new bssidEntryList, in which every period has
            // an entry for every bssid (bssids may drop out or come in)

			Set<String> bssidSet =unionKeys(previousEntries.keySet(), currentEntries.keySet());
			
			HashMap<String, BssidEntry> currentLevels = new HashMap<String, BssidEntry>(bssidSet.size()); 
        	HashMap<String, BssidEntry> previousLevels = new HashMap<String, BssidEntry>(bssidSet.size());

        	for (String bssid : bssidSet) {
        		
        		// Process observation.current 
                // 
                if (currentEntries.keySet().contains(bssid)) {
                    currentLevels.put(bssid, new BssidEntry(bssid,currentEntries.get(bssid).getLevel()));
                } else {
                    currentLevels.put(bssid, new BssidEntry(bssid));
                }

                // Process observation.other                 
                // 
                if (previousEntries.keySet().contains(bssid)) {
                    previousLevels.put(bssid, new BssidEntry(bssid, previousEntries.get(bssid).getLevel()));
                } else {
                    previousLevels.put(bssid, new BssidEntry(bssid));
                }        		
        		
        	}
        	
            //  Since jeffrey-divergence computed entrywise, 
            //  the number of bssids in each histogram must match 
            //  and the periods must be paralleled
            // 
            int length = currentLevels.size();

            if ( length != previousLevels.size() ) {
            	jeffrey = 0L;
            } else {
            	
            	// for each row, compute the Jeffrey-Divergence...
            	result = 0.0;
            	
            	bssidSet = currentLevels.keySet();
    			//previousLevels.keySet() contains same size, same set                    			
            	
            	for (String bssidKey : bssidSet)  {
            		// Each level becomes 40/level, so 40 maps to 1.0, 80 to 0.5 and 150 to about
            		// 0.267; stronger signals give larger values.
            		pValue = ((double)minLevel) / ((double)(currentLevels.get(bssidKey)).getLevel());
            		qValue = ((double)minLevel) / ((double)(previousLevels.get(bssidKey)).getLevel()); 

            		// Compute Jeff-Div components clauses
                    // by first computing m, levels
            		m = (pValue+qValue)/2.0;            		
                    // E.g. p 1.0 and q 0.267 give m 0.633, term1 1.0 * log2(1.579) = 0.659 and
                    // term2 0.267 * log2(0.421) = -0.333, a sum of 0.326; equal p and q add 0.
                    term1 = pValue * (Math.log(pValue/m)/logTwo);
                    term2 = qValue * (Math.log(qValue/m)/logTwo);
                    
                    result += term1+term2;
            	}

            	// average over all bssids
                // 
                result = result/ length;

                Logger.verbose("RO.WifiMS", "Result of Jeffrey Divergence: " + result);
                
                // scale by 2000, then round
                // 
                result *= 2000;
                // With one BSSID at level 40 that disappeared, the average 0.326 scales to 652;
                // with no BSSIDs at all the average is 0.0/0, NaN, which Math.round turns into 0.
                jeffrey=Math.round(result);
            }
		}
		
		return jeffrey;
	}
	
	/**
	 * Union of both key sets in HashSet order, each BSSID once.
	 */
	private Set<String> unionKeys(Set<String> setOne, Set<String> setTwo) {

		HashSet<String> result = new HashSet<String>();
		
		for (String bssid : setOne) {
			Logger.verbose("RO.WifiHistogramRxLevel", "Add from first keyset: " + bssid);
			result.add(bssid);
		}
		
		for (String bssid : setTwo) {
			if (result.contains(bssid)) {
				Logger.verbose("RO.WifiHistogramRxLevel", "Do not add from second keyset: " + bssid);
			} else {
				Logger.verbose("RO.WifiHistogramRxLevel", "Add from second keyset: " + bssid);
				result.add(bssid);
			}
		}

		return result;
	}

	/**
	 * Undoes the 2000 scale and maps divergence 0.01..0.04 linearly onto 0..100, clamping outside;
	 * e.g. 50 gives 0.025, then (0.025 - 0.01) / 0.03 = 0.5, so 50. A larger divergence yields a
	 * larger value.
	 */
	public long getSimilarity() {
		long similarity = 0;
		
		double min = 0.01;
		double max = 0.04;
		
		double dJeffreyVal = (double)(computeDivergence()) / 2000.;
		double dSimilarity = (dJeffreyVal - min) / (max - min);
		
		if (dSimilarity<0) {
			similarity = 0;
		} else if (dSimilarity>1.0) {
			similarity = 100;
		} else {
			similarity = Math.round(dSimilarity * 100.);
		}
		
		return similarity;
	}
	
	public String formatHistogram() {
		long jeffreyByte = computeDivergence();
		// The cap keeps the value within two hex digits, e.g. 652 becomes 255 and prints as ff;
		// entryCount 12 with divergence 30 gives |c|1e.
		if (jeffreyByte > 255) jeffreyByte = 255;
		
		String lengthHex = Long.toHexString(entryCount); 
		String jeffreyHex = Long.toHexString(jeffreyByte);
		
		Logger.verbose("RO.WifiHistogramRxLevel", "=============================================");
		Logger.verbose("RO.WifiHistogramRxLevel", "Append WifiHistogramRxLevel with JeffreyDivergence: " + jeffreyHex);
		
		return "|" + lengthHex + "|" + jeffreyHex;
	}
	
	/**
	 * Inner class so the constructor can clamp against the outer minLevel, while its own maxLevel
	 * of 150 shadows the outer field; the one-argument constructor marks a BSSID missing from a
	 * scan.
	 */
	private class BssidEntry {
		private String bssid;
		private int level;
		private final int maxLevel;
		
		public BssidEntry(String bssid) {
			maxLevel = 150;
			this.bssid = bssid;
			this.level = maxLevel;
		}

		public BssidEntry(String bssid, int level) {
			maxLevel = 150;
			this.bssid = bssid;
			if (level<minLevel) {
				this.level = minLevel;
			} else if (level>maxLevel){
				this.level = maxLevel;
			} else {
				this.level = level;
			}
		}

		public int getLevel() {
			return level;
		}

		@Override
		public String toString() {
			String result = "";
			
			// Entries at 150 print nothing, including real readings clamped to 150.
			if ( (bssid!=null) && (level!=maxLevel)){
				result = bssid + "#" + level + "#"; 
			}

			return result;			
		}
	}
}
