/*
 * Queues HTTP requests and hands them, oldest first, to two background sender threads that share
 * one cookie store. A single manager thread, created and started by the first getInstance call,
 * polls the queue every 2 ms and offers the head to each idle sender. A sender runs the request
 * and posts the task to the Handler. The task's run then calls complete, which invokes onFinished
 * and clears the task. The Handler is created on the thread that first calls getInstance, so that
 * thread needs a Looper, and every onFinished runs there.
 */
package com.cyridor.web;

import android.os.Handler;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpManager extends Thread  {

	/**
	 * handleResponse runs on a sender thread once per attempt, and returning 0 accepts the reply,
	 * while a nonzero value lets a GET try again. onFinished runs later on the Handler's thread.
	 */
	public interface ResponseHandler {
		public int handleResponse(HttpResponse response,int errorCode);
		
		public void onFinished();
	}
	
	private static final int MAX_SENDERS = 2;
	
	private static HttpManager instance;
	
	private Handler handler = new Handler();
	
	private final ArrayList<HttpRequestTask> requests = new ArrayList();
	
	private final ArrayList<HttpSender> senders = new ArrayList();
	
	/**
	 * Every sender after the first gets the first sender's cookie store, so a cookie set through
	 * any sender is sent by all of them.
	 */
	private HttpManager() {
		setName("httpManager");
		
		CookieStore cookieStore = null;

		for (int i=0;i<MAX_SENDERS;i++) {
			HttpSender s = new HttpSender(handler);
			
			if (cookieStore == null)
				cookieStore = s.getCookieStore();
			else
				s.setCookieStore(cookieStore);
			
			s.start();
			senders.add(s);
		}
	}
	
	/**
	 * Synchronized, so two first calls from different threads create and start one manager.
	 */
	public static synchronized HttpManager getInstance() {
		if (instance == null)
			(instance = new HttpManager()).start();
		return instance;
	}
	
	/**
	 * The lock is needed because the manager thread removes tasks from the same list.
	 */
	public void enqueue(HttpUriRequest request,ResponseHandler callback) {
		synchronized(requests) {
			requests.add(new HttpRequestTask(request,callback,this));
		}
	}
	
	/**
	 * Called on the Handler's thread through HttpRequestTask.run, after the sender has finished
	 * with the task.
	 */
	public void complete(HttpRequestTask r) {
		r.callback.onFinished();
		r.clear();
		--this.dispatched;
	}
	
	private int dispatched = 0;
	
	@Override
	public void run() {
		// Dispatch...
		while (true) {
			synchronized(requests) {
				// Each idle sender is offered the current head in turn, and the pass ends early
				// once the queue is empty. For example, with two idle senders and three queued
				// tasks, two are handed out and the third waits for a later pass.
				for (int i=0;!requests.isEmpty() && i<senders.size();i++) {
					HttpSender sender = senders.get(i);
					if (!sender.isBusy()) {
						HttpRequestTask r = requests.get(0);
						if (sender.offer(r)) {
							requests.remove(0);
							++dispatched;
						}
					}
				}
			}			
			
			// Sleep
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
