package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.ibm.rational.test.mobile.android.client.ui.HelpActivity;
import com.ibm.rational.test.mobile.android.client.ui.LogActivity;
import com.ibm.rational.test.mobile.android.client.ui.MainActivity;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.SettingsActivity;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.debug.DebugActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;

import java.lang.reflect.Method;
import java.util.Map;

/**
 *	Centralize methods to manage the menu
 *   
 */
public class MenuUtils {

	/**
	 * Enable the action bar if the API level supports it
	 */
	@SuppressLint("InlinedApi")
	static public void enableActionBar (Activity activity) {
		// requestFeature has to run before the activity sets its content. Reflection keeps the
		// class loadable below API 11. Any failure leaves the action bar as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// request the action bar
			activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			// do actionbar work if possible (3.0 and up)
			try {
				// get actionbar
				Method getActionBar = Activity.class.getDeclaredMethod ("getActionBar", (Class[])null);
				getActionBar.setAccessible(true);
				Object abIn = getActionBar.invoke(activity);
				if (abIn != null) {
					// got the actionbar object, show it
					Class<?> ActionBarClass = Class.forName ("android.app.ActionBar");
					Method displayShowAction = ActionBarClass.getDeclaredMethod ("show", (Class[])null);
					displayShowAction.setAccessible(true);
					displayShowAction.invoke (abIn);
				}
			} catch (Exception x) { /* ignore */ }
		}
	}

	/**
	 * Tell the android runtime to refresh the menu - must be done on the UI thread
	 */
	static public void refreshOptionsMenu (Activity activity) {
		// Below API 11 the method does not exist; the exception is swallowed, so the menu is
		// simply not refreshed.
		try {
			// invalidate menu
			Method invalidateOptionsMenu = Activity.class.getDeclaredMethod ("invalidateOptionsMenu", (Class[])null);
			invalidateOptionsMenu.setAccessible(true);
			invalidateOptionsMenu.invoke(activity);
		} catch (Exception x) {
			/* ignore */
		}
	}
	
	
	/**
	 * Update the menu 
	 * @param menu
	 * @return true if the menu has been handled (to be made visible)
	 */
	static public boolean onPrepareOptionsMenu (Activity activity, Menu menu) {

		menu.removeItem(R.id.menu_log);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_settings);
		menu.removeItem(R.id.menu_reset);
		menu.removeItem(R.id.menu_help);
		menu.removeItem(R.id.menu_debug);
		menu.removeItem(R.id.menu_videos);
		
		MenuInflater menuInfl = activity.getMenuInflater();
		menuInfl.inflate(R.menu.general_menu, menu);
		
		//Show the debug menu item only if the RMOT_INSTR_DEBUGMENU flag is specified
		Map<String, String> envMap = PropertyStorage.getRmotFlagMap();
		// Only the presence of the key matters; its value is never read.
		if (envMap == null || !(envMap.containsKey("RMOT_INSTR_DEBUGMENU"))) {
			menu.removeItem(R.id.menu_debug);
		}
		
		/* remove the menu items which should not be usable in given context */
		if (activity instanceof StatusBarActivity) {
			StatusBarActivity statusActivity = (StatusBarActivity) activity;
			if (statusActivity instanceof HelpActivity) {
				// already on the help
				menu.removeItem(R.id.menu_help);
			}
			if (!(statusActivity instanceof MainActivity)) {
				// MainActivity is only supported
				menu.removeItem(R.id.menu_reset);				
			}
			if (statusActivity.getRefreshParams() == null) {
				// Refresh not handled on this activity
				menu.removeItem(R.id.menu_refresh);				
			}
			if (statusActivity instanceof LogActivity) {
				// Log action shall not appear when already on log
				menu.removeItem(R.id.menu_log);								
			}
			
			/* Refresh requires a logged-in remote model */
			if (statusActivity.getStatusBar() == null || statusActivity.getStatusBar().getRemoteModel() == null || 
				!statusActivity.getStatusBar().getRemoteModel().isLoggedIn())
			{
				menu.removeItem(R.id.menu_refresh);
			}			
		}
		else {
			menu.removeItem(R.id.menu_refresh);
			menu.removeItem(R.id.menu_reset);
			if (activity instanceof SettingsActivity) {
				menu.removeItem(R.id.menu_settings);				
			}
		}
		return true;
	}

	/**
	 * generic menu item handling
	 * @param item
	 * @return true if item handled ( and shall not be handled locally in this activity)
	 */
	static public boolean onOptionsItemSelected (Activity activity, MenuItem item) {
		boolean handled=true;
		// A null activity reports the item as handled without doing anything.
		if (activity != null) {
			StatusBarActivity statBarActivity = null;
			if (activity instanceof StatusBarActivity) {
				statBarActivity=(StatusBarActivity) activity;
			}
			switch (item.getItemId()) {
			case R.id.menu_settings:
				startMenuSettings(statBarActivity);
				break;
			case R.id.menu_log:
				startMenuLog(activity);
				break;
			case R.id.menu_refresh:
				startRefresh(statBarActivity);
				break;
			case R.id.menu_reset:
				startReset(statBarActivity);
				break;
			case R.id.menu_help:
				startHelp(activity);
				break;
			case R.id.menu_videos:
				startVideo(activity);
				break;
			case R.id.menu_debug:
				startDebug(activity);
				break;
			default:
				// not handled
				handled=false;
			}
		}
		return handled;
	}
	
	/**
	 * start the help activity for the given activity
	 */
	private static void startHelp (Activity activity) {
		// with the help subject as the current activity name
		Intent helpit = new Intent(activity.getApplicationContext(), HelpActivity.class);
		Bundle data=new Bundle();
		// The topic is the calling activity's simple class name, for example "MainActivity".
		data.putString("help_topic", activity.getClass().getSimpleName());
		helpit.putExtras(data);
		activity.startActivity(helpit);
	}
	
	/**
	 * start the menu settings activity
	 * @param statBarActivity
	 */
	private static void startMenuSettings(StatusBarActivity statBarActivity) {
		// Settings does nothing for activities that are not a StatusBarActivity.
		if (statBarActivity != null) {
			// schedule the settings activity
			ActivityScheduler.instance(statBarActivity).callSettings();
		}
	}
	
	/**
	 *  start the log activity 
	 *  @param activity
	 */
	private static void startMenuLog(Activity activity) {
		activity.startActivityForResult(new Intent(activity.getApplicationContext(), 
				LogActivity.class), 0);
	}

	/**
	 * start the refresh operation on this activity
	 * @param statBarActivity
	 */
	private static void startRefresh(StatusBarActivity statBarActivity) {
		statBarActivity.prepareMenuRefresh();
		ModelPersistance.instance(statBarActivity).requestRefresh();
	}

	/**
	 *  start the reset local data operation as a complete reload
	 * @param statBarActivity
	 */
	private static void startReset(StatusBarActivity statBarActivity) {
		FilePersistance persist=FilePersistance.instance(statBarActivity);
		persist.resetApps(statBarActivity);
	}
	
	/**
	 *  start the activity showing video tutorial list
	 */
	private static void startVideo(Activity activity) {
		Intent vidit=new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://www.youtube.com/playlist?list=PLZGO0qYNSD4UCO88sG5_ehofmREoYsO3z"));
	    // Throwable is caught so that a device without a viewer for the link does not crash the
	    // menu.
	    try {
	    	activity.startActivityForResult(vidit, 0);	    	
	    }
	    catch (Throwable th)
	    {
	    	th.printStackTrace();
	    }
	}

	/**
	 *  start the debug activity
	 */
	private static void startDebug(Activity activity) {
		activity.startActivityForResult(new Intent(activity.getApplicationContext(), 
				DebugActivity.class), 0);
	}

}
