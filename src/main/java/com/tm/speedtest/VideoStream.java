/*
 * Parses one key=value entry into stream fields and picks a stream by quality level. parse cuts
 * each field out with extractValue and URL-decodes the url. getUrl appends the signature when
 * there is one. selectByQuality maps levels 1 to 5 to itag substrings and returns the first
 * stream, in list order, whose url contains one of them.
 */
package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;

import java.net.URLDecoder;
import java.util.List;

public class VideoStream {
	String fallbackHost;
	String quality;
	String itag;
	String url;
	String signature;
	String format;
	String label = null;
	/**
	 * The page's HTTP response, reported with the video result when set.
	 */
	String httpResponse;

	/**
	 * A missing key leaves its field null; format, label and httpResponse are not set here.
	 */
	public static VideoStream parse(String entry){
		VideoStream entity = new VideoStream();
		entity.quality = extractValue("quality=", entry);
		entity.itag = extractValue("itag=", entry);
		entity.signature = extractValue("sig=", entry);
		entity.url = extractValue("url=", entry);
		if(entity.url != null) {
			try {
				// If decoding fails, the still-encoded value is kept.
				entity.url = URLDecoder.decode(entity.url, "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
				CoreMediator.countException(e1);
			}
		}
		entity.fallbackHost = extractValue("fallback_host=", entry);
		return entity;
	}
	
	public String getUrl() {
		if(signature != null)
			return url + "&signature="+signature;
		return url;
	}

	private static String extractValue(String key, String entry){
		int keyLocation = entry.indexOf(key);
		int endlongLocation = entry.indexOf("\\u0026", keyLocation);
		int endLongerLocation = entry.indexOf("\\\\u0026", keyLocation);
		if(endLongerLocation == -1 || endLongerLocation >= endlongLocation)
			endLongerLocation = endlongLocation;
		int commaLocation = entry.indexOf(",", keyLocation);
		int quoteLocation = entry.indexOf("\\\"", keyLocation);
		if(quoteLocation == -1 || (commaLocation != -1 && quoteLocation >= commaLocation))
			quoteLocation=commaLocation;

		if((endLongerLocation == -1 && quoteLocation == -1)){
			endLongerLocation = entry.length();
		} else if((endLongerLocation < quoteLocation && endLongerLocation != -1) || (quoteLocation == -1)){
		} else {
			endLongerLocation = quoteLocation;
		}
		// Returns null if the key is absent or the value would be empty.
		if(keyLocation > -1 && endLongerLocation > -1 && key.length()+keyLocation < endLongerLocation)
			return entry.substring(keyLocation + key.length(), endLongerLocation);
		else
			return null;
	}
	
	/**
	 * Levels outside 1 to 5 return null; for each stream in turn, every tag of the level is tested
	 * before the next stream.
	 */
	public static VideoStream selectByQuality(List<VideoStream> vsList, int quality) {
		String[] tags = null;
		switch (quality) {
		case 1:
			tags=new String[]{"itag=37","itag=137"};
			break;
		case 2:
			tags=new String[]{"itag=22","itag=136"};
			break;		
		case 3:
			tags=new String[]{"itag=18","itag=134"};
			break;		
		case 4:
			tags=new String[]{"itag=36","itag=133"};
			break;		
		case 5:
			tags=new String[]{"itag=17"};
			break;
		default:
			tags=null;
			break;
		}
		
		if (tags!=null){
			for (VideoStream st : vsList){
				for (String itag : tags){
					if (st.url != null && itag!=null){
						if (st.url.contains(itag)){
							return st;
						}
					}
				}	
			}
		}
		
		return null;
	}
}
