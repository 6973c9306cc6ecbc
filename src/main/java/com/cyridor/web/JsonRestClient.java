/*
 * Base for clients of one JSON endpoint, whose URL a subclass gives through getUrl. get puts the
 * method and URL-encoded JSON into the query string, and post sends {"method","data"} as a UTF-8
 * body. Both add the current time as tcs_, set no-cache, enqueue through HttpManager and record
 * the send in a ResponseCache shared by all instances. Each request gets its own
 * JsonResponseHandler, which turns a 200 reply into ResponseData or ORs error bits into its
 * status. Its onFinished then routes the result to the callback or to the error listener.
 */
package com.cyridor.web;

import android.util.Log;

import com.cyridor.devicetracker.datatypes.StatusFlags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRestClient {
	
	private HttpErrorListener observer;
	
	static ResponseCache cache = new ResponseCache();
	
	public static ResponseCache getCache() {
		return cache;
	}
	
	protected abstract String getUrl();

	protected JsonRestClient(HttpErrorListener source) {
		this.observer = source;
	}
	
	/**
	 * One handler per request; data is replaced when a reply parses and otherwise collects error
	 * bits.
	 */
	private class JsonResponseHandler implements HttpManager.ResponseHandler {
        String method;
        Object tag;
        JsonCallback callback;
        HttpRequest request;
        
        ResponseData data = new ResponseData();
        
		public JsonResponseHandler(String method,Object tag,JsonCallback callback,HttpRequest req) {
			this.method = method;
			this.tag = tag;
			this.callback = callback;
			this.request = req;
		}
		
        /**
         * On failure the listener first gets the raw status. The callback's onError return is then
         * passed on as the key for onResponseStatus, so the callback picks what gets reported.
         */
        public void onFinished() {
        	if (StatusFlags.isSuccess(data.status))
        		callback.onResult(method,tag, data.result);
        	else  {
        		observer.onRequestStatus(this.data.status);
        		
        		int errorKey = callback.onError(method, tag, data.status);
        		
    			observer.onResponseStatus(errorKey);
        	}
        }
        
		public int handleResponse(HttpResponse response, int errorCode) {
    		// Reset at the start of each attempt so an earlier failed GET attempt does not leave
    		// its error bits behind; the failure report after the last attempt keeps them.
    		if (response != null)
    			data.status = 0;
        	
        	if (errorCode == 0 && response != null) {
    			
	            // This stays the error unless the reply has status 200 but a body that is not
	            // valid JSON, which gives 16384. A non-200 status or an I/O error keeps 32768.
	            int statusErrorCode = 32768;
	            
	            try {
	            	// Check status line 
	        	    StatusLine statusLine = response.getStatusLine();
	        	    
	        	    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {        
	        	    	// There was no error -> extract content and convert to JSON tree...
	        	    
		        		ByteArrayOutputStream ostream = new ByteArrayOutputStream();       	    
		
		        	    response.getEntity().writeTo(ostream);
		        	    
		            	String responseString =ostream.toString();

		        	    ostream.close();
	
			            try {
			            	JSONObject jroot = new JSONObject(responseString);
				                
				                // A parsed reply returns 0 even when its own status is not a
				                // success, so application errors never trigger a GET retry.
				                data = new ResponseData(jroot);
				                
				                if (!StatusFlags.isSuccess(data.status))
									Log.d("JSONTCService","rest error:\n" + request.getRequestLine().getUri() + " : " + method + "\n" + jroot.toString(2));

				                // getContentLength can be negative when the length is unknown.
				                cache.responseReceived(method, response.getEntity().getContentLength());
				                
				                return 0;
			            } catch (JSONException e) {
			            	statusErrorCode = 16384;
			            }
	           		}
	            } catch (IOException e1) {
	            	// Mapped to default error at end...
	                e1.printStackTrace();
	            }
	
		        // For example, a 404 gives status 32768 and returns 32768, so a GET retries after
		        // 300 ms. If the second attempt also fails, the sender's null-response call ORs
		        // 32768 in once more.
		        this.data.status |= statusErrorCode;
				cache.requestFailed(method, 0);
				
		        return statusErrorCode;
		        
	        } else {
	    		// Reached on the sender's failure report. A body that was not JSON on the last
	    		// attempt thus ends with 16384|32768.
	    		this.data.status |= 32768;
			
				cache.requestFailed(method, 0);
				return 32768;
		    }
		}
	}
	
    /**
     * For method "m" and an empty object the URL ends with ?get=m&data=%7B%7D&tcs_= and the
     * current milliseconds. The timestamp makes each URL unique. If encoding fails nothing is
     * enqueued and the callback is never called.
     */
    protected void get(String method,JSONObject json,JsonCallback callback, Object tag) {
    	try {
    		
    		final String url = getUrl() + "?get=" + method
    				+ "&data=" + URLEncoder.encode(json.toString(),"UTF-8")
    				+ "&tcs_=" + Long.toString(System.currentTimeMillis());
    		
    		HttpGet get = new HttpGet(url);
    		get.setHeader("Cache-Control", "no-cache");
    		
    		HttpManager.getInstance().enqueue(get,new JsonResponseHandler(method, tag, callback, get));
    	
    		// A GET records 0 bytes sent because its data travels in the URL.
    		cache.requestSent(method, 0);
    	} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    }

	/**
	 * If building the JSON or the entity fails, nothing is enqueued and the callback never hears
	 * back.
	 */
	protected void post(String method,JSONObject json,JsonCallback callback, Object tag) {
		try {
			JSONObject root = new JSONObject();
			
			root.put("method", method);
			
			root.put("data", json);
			
			final String url = getUrl() + "?tcs_=" + Long.toString(System.currentTimeMillis());
			
			HttpPost post = new HttpPost(url);
			post.setHeader("Cache-Control", "no-cache");
			
			String s = root.toString();
			
			StringEntity entity = new StringEntity(s, HTTP.UTF_8);
			post.setEntity(entity);
			
			HttpManager.getInstance().enqueue(post, new JsonResponseHandler(method, tag, callback, post));
			
			cache.requestSent(method, entity.getContentLength());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
	}
}
