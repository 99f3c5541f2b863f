package com.elnetec.java.utilities;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An object which implements a Future interface that allows a single value to be set by a producer thread 
 * and retrieved by another thread.
 *
 */
public class HandoffFuture<T> implements Future<T> {

    /**
     * A null value means nothing has been handed off yet. Setting null therefore leaves the future
     * not done, and set can be called again.
     */
    private volatile T value;
    
    private final Lock lock = new ReentrantLock();
    private final Condition nowPresent = lock.newCondition();
    private volatile boolean isCancelled;
    
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#cancel(boolean)
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		//A value that has already been handed off cannot be cancelled.
		if (value != null) {
			return false;
		}
		//The handoff is being cancelled by the consumer.
		this.isCancelled = true;
		//If no value is present, we signal all waiters so that they throw CancellationException.
		if (value == null) {
			lock.lock();
			try {
				if (value == null) {
					nowPresent.signalAll();
				}
			} finally {
				lock.unlock();
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isDone()
	 */
	@Override
	public boolean isDone() {
		// The Future is done once the value has been set or the handoff has been cancelled.
		if (value != null || isCancelled) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the object being handed off.  
	 * <p>
	 * This method is not part of the Future interface and therefore cannot be used by the consumer.
	 * <p>
	 * <strong>NOTE:</strong> This method may safely be called from another thread but will fail if a
	 * value has previously been set.  Other threads may still block for the new object to be set and then
	 * retrieve the new value. 
	 * 
	 * @param value  The new value to be set.
	 * 
	 * @throws IllegalStateException if a value has previously been set.
	 */
	public void set(T value) {
		if (this.value != null) {
			throw new IllegalStateException("More than one value is not supported.");
		}
		// set and cancel signal while holding the lock, and get checks again under the same lock.
		// This way a signal sent between get's first check and its await is not lost.
		lock.lock();
		try {
			this.value = value;
			nowPresent.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get()
	 */
	@Override
	public T get() throws InterruptedException, ExecutionException {
		if (value == null && !isCancelled) {
			lock.lock();
			try {
				// The loop waits again after a spurious wakeup.
				while (value == null && !isCancelled) {
					nowPresent.await();
				}
			} finally {
				lock.unlock();
			}
		}
		// Once cancelled, get throws even if a value is set afterwards.
		if (isCancelled) {
			throw new CancellationException();
		}
		return value;		
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (value == null && !isCancelled) {
			lock.lock();
			try {
				long nanos = unit.toNanos(timeout);
				// The loop waits again after a spurious wakeup, for the time that is left.
				while (value == null && !isCancelled) {
					if (nanos <= 0) {
						throw new TimeoutException();
					}
					nanos = nowPresent.awaitNanos(nanos);
				}
			} finally {
				lock.unlock();
			}
		}
		if (isCancelled) {
			throw new CancellationException();
		}
		return value;		
	}
}
