/*
 * Switches the remote model between online and offline as network connectivity changes. The
 * receiver reacts to connectivity broadcasts by calling the static updateConnection, which can
 * also be called directly with any context. A connected active network puts the model online.
 * Without one, the model goes offline only if the ADB command stream is not connected; otherwise
 * its state is left unchanged. Each change is traced to the server log.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

/**
 * Broadcast receiver.
 * Handle network connection down or up to manage offline model.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		String dataActionType = intent.getAction();             
		// Other actions are ignored.
		if (dataActionType.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {	
			updateConnection(ctx);
		}
	}
	
	public static void updateConnection (Context ctx)
	{
		// A null context does nothing, so the model state stays unchanged.
		if (ctx != null) {
			RMOTLog log = LogFactory.instance(ctx).getLog(ComponentKind.Server);
		
			// should reflect online or offline
			ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService 
					(Context.CONNECTIVITY_SERVICE);
		
			// This is null when there is no default network, which is why the next check tests for
			// null before isConnected.
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		
			if(activeNetwork != null && activeNetwork.isConnected()){
				RemoteModelAccessor.online();
				log.trace(new LogMessage(R.string.ANDR0087I_NETWORK_ONLINE));
			}
			else if (!ADBSocketServer.instance().isCommandStreamConnected())
			{
				RemoteModelAccessor.offline();
				log.trace(new LogMessage(R.string.ANDR0086I_NETWORK_OFFLINE));
			}
		}
	}
	
}
