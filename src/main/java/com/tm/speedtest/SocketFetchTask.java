/*
 * Sends one UPnP SOAP request to host over a raw TCP socket and passes the whole reply to a
 * Handler as message 99. The run connects with a 3-second timeout, writes the request, and reads 1
 * KiB chunks until end of stream. The finally block clears running, so the loop body runs once. An
 * IOException is swallowed and whatever bytes arrived are sent, which may be an empty string.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketFetchTask extends SpeedTestTask {
	
	private boolean running = true;
	private final Handler handler;
	private final String host;
	private final String gatewayAddress;

	public SocketFetchTask(Handler handler, String gatewayAddress, String host) {
		super();
		this.handler = handler;
		this.gatewayAddress=gatewayAddress;
		this.host=host;
	} 


	
	@Override
	public void run() {
		// UpnpRequest.getPort returns 49000 whatever address it is given.
		int port = UpnpRequest.getPort(gatewayAddress);
		
		String request=UpnpRequest.buildRequest(gatewayAddress, host);

		Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while(running){
        	socket = new Socket();

        	try {
            	// Only connect has a timeout; reading ends when the server closes the socket,
            	// which the request's Connection: close header asks for.
            	socket.connect((new InetSocketAddress(host, port)), 3000);
                socket.setReceiveBufferSize(8192);
                socket.setKeepAlive(false);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                outputStream.write(request.getBytes());
                outputStream.flush();
            
                
                int bRead = 0;
                byte buf[] = new byte[1024];
                
                bRead=inputStream.read(buf);
                while(bRead>0){
                	bos.write(buf,0,bRead);
                	bRead=inputStream.read(buf);
                }
                
            }
            catch (IOException ioe) {}
			finally {
				running=false;
            	if (inputStream != null)
            		try { inputStream.close();}
                catch (IOException ioe) {}
                if (outputStream != null) 
                	try { outputStream.close();} 
                catch (IOException ioe) {}
            }
        }
        
        // Decodes the collected bytes with the platform default charset.
        String resp=bos.toString();
        
        if(bos!=null)
				try {
					bos.close();
				} catch (IOException e) {
				}
        
        // what is 99 and obj is the response string.
        handler.obtainMessage(99, resp).sendToTarget();
	}


	@Override
	public void cancel() {
		// The flag is only read before a new attempt, so this does not stop a connect or read in
		// progress.
		running=false;
	}
}
