/*
 * Runs one task at a time on its own DefaultHttpClient, with 15 s connect and socket timeouts and
 * UTF-8 charsets. offer fills the single slot under lock, and run polls that slot, executes the
 * request (a GET gets two attempts), and reports a final failure to the task with an error code.
 * The task is then posted to the Handler. The slot stays filled until complete clears the task's
 * sender, so the sender counts as busy from offer until its onFinished has run.
 */
package com.cyridor.web;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpSender extends Thread {

    private final DefaultHttpClient client = new DefaultHttpClient();
    private HttpRequestTask currentRequest;
    private final Object lock = new Object();
    
    public  static final int STATE_IDLE = 0;
    public  static final int STATE_RUNNING = 1;
    public  static final int STATE_WAITING = 2;
    public  static final int STATE_DONE = 3;

	private Handler handler;
    
    protected HttpSender(Handler handler) {
    	this.handler = handler;
    	
    	setName("httpSender");
    	
    	// Create and initialize HTTP parameters
    	BasicHttpParams params = new BasicHttpParams();
    	
		final int CONNECT_TIMEOUT = 15*1000;
		final int SO_TIMEOUT = 15*1000;

		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
    	
    	
    	client.setParams(params); 
    	
    	client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
    	client.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, HTTP.UTF_8);    	
    	// Takes the timeout parameter of the Keep-Alive header in seconds and keeps the connection
    	// one second less. For example, "timeout=5" gives 4000 ms and "timeout=0" gives 0, while a
    	// missing or unparsable value gives 14000 ms.
    	client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
    		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
    			// Honor 'keep-alive' header
    			HeaderElementIterator it = new BasicHeaderElementIterator(
    					response.headerIterator(HTTP.CONN_KEEP_ALIVE));
    			
    			while (it.hasNext()) {
    				HeaderElement he = it.nextElement();
    				String param = he.getName();
    				String value = he.getValue();
    				
    				if (value != null && param.equalsIgnoreCase("timeout")) {
    					try {

							return Math.max(1000*Long.parseLong(value) - 1000,0);
    					} catch(NumberFormatException ignore) {
    					}
    				}
    			}
    			return 14000L;
    		}
    	});
    }
    
    public CookieStore getCookieStore() {
    	return client.getCookieStore();
    }
    
    public boolean isBusy() {
    	return currentRequest != null;
    }
    
    public void setCookieStore(CookieStore store) {
    	client.setCookieStore(store);
    }
    
    /**
     * Returns false when a task already holds the slot, so the manager keeps its task queued.
     */
    public boolean offer(HttpRequestTask r) {
    	synchronized(lock) {
	    	if (currentRequest == null) {
	    		currentRequest = r;
	    		r.sender = this;
	    		return true;
	    	}
	    	else
	    		return false;
    	}
    }
    
	public void run() {		
		int sleepMillis = 10;
    	while (true) {
    		int errorCode = 0;
    		boolean success = false;
    		HttpRequestTask request = null;
    		
    		synchronized(lock) {
    			request = currentRequest;
    			
    			if (request != null) {
	    			// After complete, clear() has set the task's sender to null, and only then is
	    			// the slot freed and the poll slowed back to 10 ms.
	    			if (request.sender != this) {
	    				currentRequest = null;
	    				request = null;
	    				sleepMillis = 10;
	    			}
	    			else {
	    				// pending makes each task execute once: it is set when constructed
	    				// and cleared here before the first run.
	    				if (request.pending) {
		    				request.pending = false;
	    				}
	    				else
	    					request = null;
	    			}
    			}
    		}
    		
    		if (request != null) {
        		int attemptNr = 0;
        		try {
        			int maxAttempts = (request.request.getMethod().equals("GET")?2:1); // No need to retry POST or PUT here
	        		while (attemptNr < maxAttempts) {
	        	        try  {
	        	        	synchronized(client) {        	        	
		        	        	HttpResponse response = client.execute(request.request);
		        	        	
		        	        	// The handler's return value decides success. A nonzero result
		        	        	// pauses 300 ms and, for a GET, tries once more.
		        	        	int result = request.handleResponse(response,0);
		        	        	
		        	            // Consuming the entity lets the client reuse the connection for
		        	            // the next request.
		        	            response.getEntity().consumeContent();
		        	            
		        	            if (success = (result == 0))
		        	            	break;
		        	            else {
			        	            try {
									Thread.sleep(300);
								} catch (InterruptedException e) { }
		        	            }
			            	}
		        	    } catch (ClientProtocolException e1)  {
		        	    	// A protocol failure gives 1 and an I/O failure gives 2, and a later
		        	    	// attempt overwrites the earlier code. If the handler rejected a reply
		        	    	// instead, the code stays 0.
		        	    	errorCode = 1;
		        	    } catch (IOException e2) {
		        	    	errorCode = 2;
		        	    }
		        	    ++attemptNr;
	        		}
        		} catch (NullPointerException e3) {
        	    	request.request.abort();
        	    }
        		
        		// The failure report passes a null response, so handlers can tell it apart from a
        		// real attempt.
        		if (!success)
        			request.handleResponse(null,errorCode);
        		handler.post(request);
        		sleepMillis = 1;
    		}
    		
    		try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
	}
}
