package com.lanberio.util;

import com.tm.monitoring.CoreMediator;

/**
 * Encapsulates information for sending data requests to the communication
 * server
 */
public class ServerRequestConfig
{
	public boolean timestamped = true;
	public String prefix = "";
	public String message = "";
	public int code = 101;
	public int port = 0;
	public int mode = 1;
	public boolean deferred = false;
	// data message response listener
	public ServerHelperResponseListener listener = CoreMediator.getResponseListener();
	public boolean retry = true;
	public int retryCount = 0;
	// data payload raw
	public String data = null;
	// do not expect a response from server
	public boolean skipResponse = false;

	/**
	 * Create a request with code 102 and mode 2
	 */
	public static ServerRequestConfig createMode2()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.code = 102;
		requestConfig.mode = 2;
		return requestConfig;
	}

	/**
	 * Create a request with port 26200 and mode 4
	 */
	public static ServerRequestConfig createPort26200()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.port = 26200;
		requestConfig.mode = 4;
		return requestConfig;
	}	

	/**
	 * Create a request with mode 5
	 */
	public static ServerRequestConfig createMode5()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.mode = 5;
		return requestConfig;
	}

	/**
	 * Create a request with code 102, port 26200 and mode 4
	 */
	public static ServerRequestConfig createMode4Code102()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.code = 102;
		requestConfig.port = 26200;
		requestConfig.mode = 4;
		return requestConfig;
	}

	/**
	 * Create a request with mode 7 that expects no response
	 */
	public static ServerRequestConfig createMode7NoListener()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.mode = 7;
		requestConfig.code = 102;
		requestConfig.skipResponse = true;
		requestConfig.listener = null;
		return requestConfig;
	}

	/**
	 * Create a request with mode 8 that expects no response
	 */
	public static ServerRequestConfig createMode8NoListener()
	{
		ServerRequestConfig requestConfig = new ServerRequestConfig();
		requestConfig.mode = 8;
		requestConfig.code = 102;
		requestConfig.skipResponse = true;
		requestConfig.listener = null;
		return requestConfig;
	}
}
