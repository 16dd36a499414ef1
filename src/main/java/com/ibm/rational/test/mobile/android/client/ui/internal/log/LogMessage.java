/*
 * Holds a string-resource id and optional format arguments, and produces the localized text only
 * when toString(LogLevel) is called. Lookup goes through a static Resources field shared by every
 * instance, so the first message that manages to obtain Resources fixes it for all later ones.
 * Messages built with a Context and flagged by shouldPopUp also show the text in an alert dialog,
 * but only when that Context is an Activity.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;
import com.ibm.rational.test.mobile.android.client.ui.ApplicationListActivity;
import com.ibm.rational.test.mobile.android.client.ui.RMOTAgentService;

public class LogMessage {
	private boolean shouldPopUp = false;
	private static Resources resources;
	private Context context;
	public int key;
	public Object[] args;

	/**
	 * Once true, getMessage stops calling initialize, so a later message carrying its own Context
	 * still reads text from the Resources captured first.
	 */
	public static boolean initialized = false;

	
	public LogMessage(int key) {
		this.key = key;
		args = null;
	}
	public LogMessage(int key, Object arg) {
		this.key = key;
		args = new Object[1];
		args[0] = arg;
	}
	/**
	 * Copies the caller's array, so later changes to it don't alter the message; a null array
	 * keeps args null.
	 */
	public LogMessage(int key, Object... args) {
		this.key = key;
		if (args == null) {
			this.args = null;
		} else {
			this.args = new Object[args.length];
			for (int i=0; i<args.length; i++) {
				this.args[i] = args[i];
			}	
		}
	}

	
	public LogMessage(Context context,int key) {
		this.key = key;
		args = null;
		this.context = context;
	}
	public LogMessage(Context context,int key, Object arg) {
		this.key = key;
		args = new Object[1];
		args[0] = arg;
		this.context = context;
	}
	public LogMessage(Context context,int key, Object... args) {
		this.key = key;
		if (args == null) {
			this.args = null;
		} else {
			this.args = new Object[args.length];
			for (int i=0; i<args.length; i++) {
				this.args[i] = args[i];
			}	
		}
		this.context = context;
	}
	
	// this method sets the flag so that it will be displayed as a pop up
	public void shouldPopUp() {
		shouldPopUp = true;
	}

	/**
	 * Uses this message's own context when it has one. Otherwise it falls back to
	 * ApplicationListActivity's context, then RMOTAgentService's. Returns true only once Resources
	 * was obtained.
	 */
	private boolean initialize() {
		boolean ret = false;
		
		Context inContext = null;
		if (context != null) {
			inContext = context;
		} else {
			inContext = ApplicationListActivity.getContext();
			if (inContext == null) {
				inContext =  RMOTAgentService.getContext();
			}
		}

		if (inContext != null) {
			resources = inContext.getResources();
			ret = (resources != null) ;
		}
		return ret;
	} // initialize()


	
	private String getMessage() {
		if ( !initialized ) {
			// Retried on every call until a Context yielding Resources is found.
			initialized = initialize();
		}

		return (resources != null) ? resources.getString(key) : null ;
	} // getMessage()
	
	
	
	private String process(Object... val) {
		String msg = getMessage();
		String s ;
		
		// With no Resources the key itself is shown, e.g. key 42 gives "???42???".
		if ( msg == null ) {
			s = "???" + key + "???" ; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			s = "" ; //$NON-NLS-1$
			// If formatting throws, e.g. a %d given a String, the stack trace is printed and the
			// empty string is returned.
			try {
				s = String.format(msg, val) ;
				
			// Do not break if a simple problems occurs
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		return s ;
	} // process()
	
	
	// get resources.strings.KEY_NUMBER.toString()
	public String toString(final LogLevel lvl) {
		
		final String ret = process(args) ;
		
		// Without a Context, or with a non-Activity one, the text is still returned but no dialog
		// appears.
		if (shouldPopUp && context != null) {
			final LogUtils utils = LogUtils.instance(context);
			if (context instanceof Activity) {
				Activity activity = (Activity)context;
				// Dialogs must be built on the UI thread, and toString may be called from any
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(utils.getLevelLabel(lvl));
						alertDialog.setMessage(ret);
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();

							}
						});
						// The dialog icon and title both come from LogUtils for the same level.
						alertDialog.setIcon(new BitmapDrawable(context.getResources(), utils.getLevelBitmap(lvl)));
						alertDialog.show();
					}
				});
			} 

			
		}
		
		
		return ret;
		
	} // toString()
	

	
	
} // LogMessage
