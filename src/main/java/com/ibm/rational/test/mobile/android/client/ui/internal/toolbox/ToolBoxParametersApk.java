/*
 * Keeps four FIFO queues of steps for one request, plus its abort flag and an optional model
 * index. Every queue method is synchronized on the instance, so steps may be pushed and taken from
 * different threads. A step is looked at with peek while it runs and removed with poll once its
 * result arrives, so isDone turns true only after the last poll. Only uninstalls can be pushed to
 * the front.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

import java.util.LinkedList;

/**
 * Steps of one toolbox request on applications, done by the {@link ActivityScheduler} in this
 * order: uninstalls, installs, run, post-install actions. Each step is peeked when it is started
 * and polled when its result arrives.
 */
public class ToolBoxParametersApk implements IToolBoxParameters {

	private boolean abortOnError;
	/**
	 * index of the application in the model, -1 when it is looked up by package name
	 */
	private int modelIndex;
	/**
	 * The queues are created here and never replaced, so they are never null. peek and poll return
	 * null on an empty queue.
	 */
	private LinkedList<String> uninstalls = new LinkedList<String>();
	private LinkedList<InstallInfo> installs = new LinkedList<InstallInfo>();
	private LinkedList<RunInfo> runs = new LinkedList<RunInfo>();
	private LinkedList<Runnable> postInstalls = new LinkedList<Runnable>();

	/**
	 * @param abortOnError
	 *            true to drop the whole request on the first failed step, false to go on with
	 *            the next step
	 */
	public ToolBoxParametersApk(boolean abortOnError) {
		// -1 marks that no model index is given.
		this(abortOnError, -1);
	}

	/**
	 * @param abortOnError
	 *            true to drop the whole request on the first failed step
	 * @param modelIndex
	 *            index of the application in the model whose local status follows the steps
	 */
	public ToolBoxParametersApk(boolean abortOnError, int modelIndex) {
		this.abortOnError = abortOnError;
		this.modelIndex = modelIndex;
	}

	public boolean isAbortOnError() {
		return abortOnError;
	}

	public int getModelIndex() {
		return modelIndex;
	}

	/**
	 * @return true when no step is left
	 */
	public synchronized boolean isDone() {
		// All four queues are checked under one lock, so a push from another thread cannot land
		// between the checks.
		return uninstalls.isEmpty() && installs.isEmpty() && runs.isEmpty() && postInstalls.isEmpty();
	}

	/**
	 * Queues the uninstall of a package.
	 * 
	 * @param pkgName
	 *            the package to uninstall
	 * @param first
	 *            true to uninstall it before the uninstalls already queued
	 */
	public synchronized void pushUninstall(String pkgName, boolean first) {
		// Pushing A without first, then B with first, gives the order B then A.
		if (first) {
			uninstalls.addFirst(pkgName);
		} else {
			uninstalls.addLast(pkgName);
		}
	}

	public synchronized String peekUninstall() {
		return uninstalls.peek();
	}

	public synchronized String pollUninstall() {
		return uninstalls.poll();
	}

	public synchronized void pushInstall(InstallInfo info) {
		installs.addLast(info);
	}

	public synchronized InstallInfo peekInstall() {
		return installs.peek();
	}

	public synchronized InstallInfo pollInstall() {
		return installs.poll();
	}

	public synchronized void pushRun(RunInfo info) {
		runs.addLast(info);
	}

	public synchronized RunInfo peekRun() {
		return runs.peek();
	}

	public synchronized RunInfo pollRun() {
		return runs.poll();
	}

	public synchronized void pushPostInstall(Runnable action) {
		postInstalls.addLast(action);
	}

	public synchronized Runnable peekPostInstall() {
		return postInstalls.peek();
	}

	public synchronized Runnable pollPostInstall() {
		return postInstalls.poll();
	}
}
