/*
 * Holds the last value received and passes each new value to its observers in the order they were
 * added.
 */
package com.ibm.rational.test.mobile.android.runtime.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data received from the agent service, which the instrumented application observes.
 */
public class ServiceObservableData<T> {

	/** Told of the data received */
	public interface Observer<T> {
		void update(ServiceObservableData<T> observable, T data);
	}

	/**
	 * Copy-on-write lets setData iterate while another thread adds observers; each add copies the
	 * list.
	 */
	private final List<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();
	private volatile T data;

	public void addObserver(Observer<T> observer) {
		observers.add(observer);
	}

	/** @return the last data received, null before any */
	public T getData() {
		return data;
	}

	/** Keeps the data and tells every observer */
	public void setData(T data) {
		// The data is stored before observers run, so getData called inside update already gives
		// the new value.
		this.data = data;
		for (Observer<T> observer : observers) {
			observer.update(this, data);
		}
	}
}
