/*
 * Sends requests to a fixed base URL and parses any reply body as JSON through
 * PlainResponseHandler. onFinished calls onResult only for status 200 with parsed JSON. Otherwise
 * it tells the listener, when one is set, and calls onError with the stored error code, ignoring
 * its return. Unlike JsonRestClient, it keeps no cache statistics.
 */
package com.cyridor.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	
	protected String baseUrl = "";
	
	private HttpErrorListener observer;
	
	protected RestClient(String baseUrl,HttpErrorListener source) {
		this.baseUrl = baseUrl;
		this.observer = source;
	}
	
	private class PlainResponseHandler implements HttpManager.ResponseHandler {
		
		/**
		 * Stays 0 until a response with a status line arrives.
		 */
		int statusCode = 0;
		int errorCode = 0;
        String method;
        Object tag;
        JsonCallback callback;
        JSONObject json;
        
        public PlainResponseHandler(String method,Object tag,JsonCallback callback) {
			this.method = method;
			this.tag = tag;
			this.callback = callback;
		}
        
        public void onFinished() {
        	if (statusCode == HttpStatus.SC_OK && json != null)
        		callback.onResult(method,tag, json);
        	else {
        		if (observer != null)
        			observer.onRequestStatus(this.errorCode);
        		
        		callback.onError(method, tag, errorCode);
        	}
        }
        
        /**
         * Returns 0 whenever the body parses, whatever the status. So a 500 with a JSON body is
         * not retried, and onFinished reports it through onError with code 0.
         */
        public int handleResponse(HttpResponse response, int errorCode) {
        	if (errorCode == 0 && response != null) {
    			
	            StatusLine statusLine = response.getStatusLine();
	            if (statusLine != null)
	            	this.statusCode = statusLine.getStatusCode();
	            
	            try {
	        		ByteArrayOutputStream ostream = new ByteArrayOutputStream();		        	    
	        	    response.getEntity().writeTo(ostream);
	        	    
	            	String responseString =ostream.toString();

	        	    ostream.close();
	
	            	json = new JSONObject(responseString);
	                return 0;
			    } catch (IOException e1) {
					this.errorCode = 32768;
	  	            e1.printStackTrace();
	            } catch (JSONException e) {
	            	this.errorCode = 16384;
	            }
	        } else {
				// ORed in, so a malformed reply's 16384 stays beside the failure report's bit.
				this.errorCode |= 32768;
		    }

			return this.errorCode;
		}
	}
	
    /**
     * The data string goes into the URL as given, so the caller must encode it. Unlike post, no
     * timestamp or no-cache header is added.
     */
    protected void get(String method,String data,JsonCallback callback, Object tag) {
		final String url = baseUrl + method
				+ "?" + data;
		
		HttpGet get = new HttpGet(url);

		HttpManager.getInstance().enqueue(get,new PlainResponseHandler(method, tag, callback));
    }

	protected void post(JSONObject json,JsonCallback callback, Object tag) {
		try {			
			final String url = baseUrl + "?tcs_=" + Long.toString(System.currentTimeMillis());
			
			HttpPost post = new HttpPost(url);
			post.setHeader("Cache-Control", "no-cache");
			post.setHeader("Content-Type", "application/json");
			String s = json.toString();
			
			StringEntity entity = new StringEntity(s, HTTP.UTF_8);
			post.setEntity(entity);
			
			// The method name is empty here, and callbacks for posts receive it that way.
			HttpManager.getInstance().enqueue(post, new PlainResponseHandler("", tag, callback));
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
	}
}
