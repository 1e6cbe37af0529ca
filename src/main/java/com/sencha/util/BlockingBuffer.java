package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A linked blocking buffer for queuing up small bits of data so that it doesn't
 * have to be in a blocking map.  It also gives utility functions for taking
 * queued data out in batches.
 */
public class BlockingBuffer<T> extends LinkedBlockingDeque<T> {
	
	/** Waits for at least one element, then drains all available items into a list. */
	public List<T> getAvailable() {
		// Integer.MAX_VALUE is passed as milliseconds, which makes this wait effectively
		// unbounded.
		return takeAll(Integer.MAX_VALUE);
	}
	
	
	/** Drains a collection and returns it all at once. */
	public List<T> drainAvailable() {
		// Does not wait, and returns an empty list when nothing is queued.
		List<T> collection = new ArrayList<>();
		drainTo(collection);
		return collection;
	}
	
	
	/** Takes one element from the queue and then drains all items into a list. */
	public List<T> takeAll(int timeoutMsec) {
		try {
			List<T> collection = new ArrayList<>();
			// Waits up to timeoutMsec for the first element. On timeout the returned list is
			// empty, never null.
			T obj = poll(timeoutMsec, TimeUnit.MILLISECONDS);
			
			if (obj != null) {
				collection.add(obj);
				// After the first element arrives, everything else already queued is taken without
				// further waiting.
				drainTo(collection);
			}
			
			return collection;
		} catch (InterruptedException ex) { throw new ExInterrupted(ex); }
		catch (Exception e) { throw BasicException.raise(e); }
	}
	
	/** Takes one element from the queue and then drains all items into a list. */
	public List<T> takeAll() {
		// Default wait is 30 seconds.
		return takeAll(30_000);
	}
	
	

	public BlockingBuffer() { super(); }
	
	public BlockingBuffer(int max) { super(max); }
}
