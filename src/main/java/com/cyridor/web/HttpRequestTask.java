/*
 * Carries one queued request with its callback and manager between the manager, a sender and the
 * Handler. The sender clears pending before running the request and then posts the task, whose run
 * calls manager.complete.
 */
package com.cyridor.web;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestTask implements Runnable {
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	
	
	public boolean pending = true;
	
	HttpUriRequest request = null;
	public HttpManager.ResponseHandler callback;
	HttpManager manager = null;
	
	HttpSender sender = null;
	
	public HttpRequestTask(HttpUriRequest request,HttpManager.ResponseHandler callback,HttpManager manager) {
		this.request = request;
		this.callback = callback;
		this.manager = manager;
	}
	
	/**
	 * Drops all references once onFinished has run. The null sender is also what tells the sender
	 * that held the task to free its slot.
	 */
	public void clear() {
		request = null;
		callback = null;
		manager = null;
		sender = null;
	}
	
	/**
	 * With no callback this returns 0, which the sender counts as success.
	 */
	public int handleResponse(HttpResponse response,int errorCode) {
		if (callback != null)
			return callback.handleResponse(response, errorCode);
		else
			return 0;
	}

	@Override
	public void run() {
		manager.complete(this);
	}
}
