/*
 * Keeps the last value set and passes each new one, with its keys, first to the lasting observers
 * and then to the one-shot observers. Each one-shot observer is removed before it is told. Both
 * lists are copy-on-write, so observers can be added or removed from any thread, even from inside
 * update.
 */
package com.ibm.rational.test.lt.services.client.moeb.remotemodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data that observers are told of each time it is set, with the keys that tell what it answers.
 * One-shot observers are told once, then removed.
 */
public class ObservableData<T> {

	/** Told of the data set on an observable */
	public interface Observer<T> {
		/**
		 * @param observable the observable the data was set on
		 * @param data the new data
		 * @param keys the keys given with the data, may be null
		 */
		void update(ObservableData<T> observable, T data, Object[] keys);
	}

	private final List<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();
	private final List<Observer<T>> oneShotObservers = new CopyOnWriteArrayList<Observer<T>>();
	/**
	 * Volatile, so getData on another thread sees the last value set.
	 */
	private volatile T data;

	public void addObserver(Observer<T> observer) {
		observers.add(observer);
	}

	/** The observer is told of no more data */
	public void removeObserver(Observer<T> observer) {
		observers.remove(observer);
	}

	/** The observer is told of the next data only */
	public void addOneShotObserver(Observer<T> observer) {
		oneShotObservers.add(observer);
	}

	/** @return the last data set, null after reset */
	public T getData() {
		return data;
	}

	/** Keeps the data and tells every observer; the one-shot observers are then removed */
	public void setData(T data, Object... keys) {
		this.data = data;
		// The loop runs over a snapshot, so an observer added during this call is not told of this
		// data.
		for(Observer<T> observer : observers) {
			observer.update(this, data, keys);
		}
		for(Observer<T> observer : oneShotObservers) {
			// remove is true only for the call that took the observer out, so when two setData
			// calls run at once, each one-shot observer is told only once.
			if(oneShotObservers.remove(observer)) {
				observer.update(this, data, keys);
			}
		}
	}

	/** Removes the one-shot observers, for a request that will set no data */
	public void removeOneShotObservers() {
		oneShotObservers.clear();
	}

	/** Forgets the data and the one-shot observers; the other observers stay */
	public void reset() {
		data = null;
		oneShotObservers.clear();
	}
}
