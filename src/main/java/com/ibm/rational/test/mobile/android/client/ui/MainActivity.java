/*
 * Drives the main screen: it builds a vertical list of six menu entries (server, application list,
 * web application list, upload, passive mode, connect), enables them from login, passive mode and
 * web-UI-only state, and applies launch extras. Static flags carry state across instances:
 * lastIntentHash makes each intent be parsed once, connectionTryed limits first-launch settings
 * and auto-connection to once while the class stays loaded, chainWithPassiveMode defers the switch
 * to passive mode until onResume, and waitForAdbBridge holds the first connection back until a USB
 * ADB startup callback arrives. If the connection info is not valid, the QR code scanner or the
 * settings screen opens instead.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;

/**
 * This class drives MainActivity interface.  It manages menu for Server address, Application list,
 * Web application list, Upload, Passive mode and Connect/Disconnect.
 *
 */
public class MainActivity extends StatusBarActivity {
	/**
	 * Default shared preferences; key_address holds the server address shown in the server entry.
	 */
	private SharedPreferences pref;
	private MenuItem serverMenu;
	private MenuItem manageMenu;
	private MenuItem manageWebMenu;
	private MenuItem uploadMenu;
	private MenuItem passiveMenu;
	private MenuItem connectMenu;
	private static final boolean debugIntent = false;
	private static boolean connectionTryed = false; // To try autoconnect just once
	
	/**
	 * Set from the passive_mode extra and consumed by onResume, which clears it before clicking
	 * the passive entry.
	 */
	private static boolean chainWithPassiveMode = false;
	/**
	 * While true, connectFirstTime does nothing; either ADB startup callback clears it and then
	 * connects.
	 */
	private static boolean waitForAdbBridge = false;
	/**
	 * Hash of the last parsed intent; a new intent with an equal hash is skipped entirely.
	 */
	private static int lastIntentHash = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		parseIntent();
	}


	/**
	 * Reads the launch extras once per intent; on the first launch also applies settings and connects.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		// A redelivered intent with the same hash returns at once, so extras and first-launch
		// steps run once per intent.
		boolean different = lastIntentHash != intent.hashCode();
		if(!different) return;
		
		lastIntentHash = intent.hashCode();

		Bundle b = intent.getExtras();
				
		if( b!= null ) {
			// The workbench_url extra replaces key_address on every newly parsed intent, before
			// the first-launch check.
			String workbench_url = b.getString("workbench_url");
			if(workbench_url!=null){
				SharedPreferences.Editor spe = pref.edit();
				spe.putString("key_address", workbench_url);
				spe.commit();
			}
			chainWithPassiveMode = b.getBoolean("passive_mode", false/*defaultValue*/);
			waitForAdbBridge = b.getBoolean("wait_for_adb_bridge", false/*defaultValue*/);
			// ensures the model persistance is created
			if(waitForAdbBridge) getModelPersistance();
			
			final boolean reset_apps = b.getBoolean("reset_and_uninstall", false/*defaultValue*/);
			// Testing APKs are uninstalled while downloaded APK files are kept.
			if( reset_apps ) {
				FilePersistance.instance(this).resetApps( this, false/*deleteApkFiles*/, true/*uninstallTestingApks*/);
			}
		}
		
		// Everything below runs only for the first parsed intent; later intents stop here.
		if( connectionTryed ) return;
		connectionTryed = true;
		
		// Now we are doing a "first time" launching
		if( b!= null) {

			String workbench_url = b.getString("workbench_url");
			if(workbench_url!=null){
				SharedPreferences.Editor spe = pref.edit();
				spe.putString("key_address", workbench_url);
				spe.commit();
			}
			
			// The SD card preference is written only when the extra is true and an SD card is
			// present; a false value leaves the stored preference unchanged.
			if (b.containsKey("use_sd_card")) {
				boolean useSDCard = b.getBoolean("use_sd_card", false/*defaultValue*/);
				if (useSDCard && OSUtils.isSdPresent()) {
					SharedPreferences.Editor spe = pref.edit();
					spe.putBoolean("key_sdcard", b.getBoolean("use_sd_card", false));
					spe.commit();
				}
			}
			
			// Stored as given, true or false, whenever the key is present.
			if (b.containsKey("playback_instrumented")) {
				SharedPreferences.Editor spe = pref.edit();
				spe.putBoolean("key_playback_instrumented", b.getBoolean("playback_instrumented", false/*defaultValue*/));
				spe.commit();
			}
			
			if (b.containsKey("debug_settings")) {
				// Enabling or disabling debug Settings depending on parameter
				ModelPersistance.setDisplayingDebugSettings(b.getBoolean("debug_settings", false/*defaultValue*/));
			}
			
		}
		
		// Runs even when the intent has no extras, but returns early while waiting for the ADB
		// bridge.
		connectFirstTime();
	}

	@Override
	protected void onNewIntent(Intent intent) { 
		// Ignore this intent if it has been already parsed...
		setIntent(intent);
		// A repeated intent changes nothing here, yet the server line below is still refreshed.
		parseIntent();
		updateServer();
	}

	
	@Override
	public boolean shouldWaitForAdbBridge() {
		return waitForAdbBridge;
	}



	@Override
	public void onUSBAdbStartupConnectionSuccess() {
		// Success and failure both clear the wait flag and try the same first connection.
		waitForAdbBridge = false;
		connectFirstTime();
	}


	@Override
	public void onUSBAdbStartupConnectionFailed() {
		waitForAdbBridge = false;
		connectFirstTime();
	}
	
	
	private void connectFirstTime() {
		if( waitForAdbBridge ) return;
 		// When triggerConnection reports no valid connection info, the user is sent to the QR code
 		// scanner or the settings screen.
 		boolean validInfo = getStatusBar().triggerConnection();
		if( !validInfo ) {
			performQrCodeOrSetting();				 
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Each time the screen becomes visible, the server line and entries are refreshed from the
		// current connection status and passive mode is switched off.
		updateServer();
		updateButtons(getStatusBar().getConnectionStatus() == StatusBar.CONNECTED);
		getModelPersistance().setPassiveMode(false);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if( chainWithPassiveMode ) {
			// Cleared before the click so the passive switch happens once per passive_mode launch.
			chainWithPassiveMode = false;
			passiveMenu.performClick();
		}
	}

	
	
	private void updateServer() {
		// The address is shown in brackets and quotes; an empty preference shows [""].
		String address = pref.getString("key_address", "");
		serverMenu.setTitleAndSummary(getString(R.string.label_main_server), " [\"" + address + "\"]");
	}

	
	private void plugListeners() {
		final RelativeLayout content = (RelativeLayout)findViewById(R.id.contentlayout);		
		// The arrays are parallel by column: entry i takes its title, summary, icon, style and
		// listener from index i, and the assignments below read entries in that order, so adding
		// an entry means extending every array and that list.
		MenuItem[] allMenuItem = addMenuItems(
				content, 
				new int[]  { R.string.label_main_server,           R.string.label_main_manage,         R.string.label_main_manage_web,         R.string.label_main_upload,  R.string.label_main_switch_passive      , R.string.label_main_connect,        },
				new int[]  { R.string.label_settings_address_summary, R.string.label_main_manage_hint, R.string.label_main_manage_web_hint, R.string.label_main_upload_hint, R.string.label_main_switch_passive_hint  , R.string.label_main_connect_hint,       },
				new int[]  { R.drawable.qrcode,                       R.drawable.test,                    R.drawable.webapp,                      R.drawable.app_add,          R.drawable.passive_mode                  , R.drawable.status_network,           },
				new int[]  { R.drawable.selectable_and_line,          R.drawable.selectable_and_line,     R.drawable.selectable_and_line,         R.drawable.selectable_and_line,     R.drawable.selectable_and_line        , R.drawable.selectable_and_line,       },
				new View.OnClickListener[] {
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performQrCodeOrSetting();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performManage();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performManageWeb();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performUpload();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performPassive();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								MainActivity.this.performConnect();
							}
						},
				});
		
		int idx = 0;
		serverMenu = allMenuItem[idx++];
		manageMenu = allMenuItem[idx++];
		manageWebMenu = allMenuItem[idx++];
		uploadMenu = allMenuItem[idx++];
		passiveMenu = allMenuItem[idx++];
		connectMenu = allMenuItem[idx++];
	}
	

	/**
	 * Builds one MenuItem per index and adds it to the parent. Any null argument, an empty title
	 * array or unequal array lengths give an empty array with no views added.
	 */
	private MenuItem[] addMenuItems(final RelativeLayout parent, int[] allTitleId, int[] allSummaryId, int[] allBitmapId, int[] allStyleId, View.OnClickListener[] allListener) {
		MenuItem[] allItem = null; 
		if ((parent == null) || (allTitleId == null) || (allSummaryId == null) || (allBitmapId == null) || (allStyleId == null) || (allListener == null)) {
			allItem = new MenuItem[0];
		}
		else {
			int size = allTitleId.length;
			if ((size == 0) ||(allSummaryId.length != size) || (allBitmapId.length != size) || (allStyleId.length != size) || (allListener.length != size)) {
				allItem = new MenuItem[0];				
			}
			else {
				allItem = new MenuItem[size];
				for (int i = 0; i < size; ++i) {
					allItem[i] = new MenuItem(this, allTitleId[i], allSummaryId[i], allBitmapId[i], allStyleId[i], allListener[i]);									
					parent.addView(allItem[i].getContent());
				}
				// Each entry after the first is placed BELOW the previous entry's id, which is why
				// every MenuItem sets its content id in its constructor.
				int previousId = allItem[0].getContent().getId();
				for (int i = 1; i < size; ++i) {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)allItem[i].getContent().getLayoutParams();
					param.addRule(RelativeLayout.BELOW, previousId);
					allItem[i].getContent().setLayoutParams(param);
					previousId = allItem[i].getContent().getId();
				}	
				// The parent is invalidated through runOnUiThread after the layout rules change.
				runOnUiThread(new Runnable() {
					public void run() {
						parent.invalidate();
					}
				});
			}
		}
		return allItem;
	}	

	
	/**
	 * One menu row: a bold title over an italic summary on the left and an icon on the right,
	 * wrapped in a FrameButton that handles clicks and the enabled state; content is the outer
	 * layout added to the list.
	 */
	private class MenuItem {
		private RelativeLayout content;
		private ImageButton image;
		private TextView title;
		private TextView summary;
		private FrameButton frameButton;
		private View.OnClickListener listener;
		
		public MenuItem(StatusBarActivity activity, int titleId, int summaryId, int imageId, int style, View.OnClickListener listener) {
			this.content = new RelativeLayout(activity);
			// This id is what the next row's BELOW rule points to.
			this.content.setId(findId());
			this.content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			RelativeLayout inner = new RelativeLayout(activity);
			inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			this.content.setPadding(15, 10, 10, 10);
			
			this.image = new ImageButton(activity);
			inner.addView(this.image);  
			image.setBackgroundColor(Color.TRANSPARENT);
			image.setImageResource(imageId);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			image.setLayoutParams(params);
			this.image.setId(findId());
			
			this.title = new TextView(activity);
			title.setId(findId());
			inner.addView(this.title);
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// LEFT_OF keeps the title clear of the icon, so the image id has to be set before this
			// rule is built.
			params.addRule(RelativeLayout.LEFT_OF, image.getId());
			title.setLayoutParams(params);
			title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			title.setPadding(10, 0, 0, 0);
			title.setTextSize(20);
			
			this.summary = new TextView(activity);
			inner.addView(this.summary);
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The summary sits under the title, which needs the title id assigned earlier.
			params.addRule(RelativeLayout.BELOW, title.getId());
			params.addRule(RelativeLayout.LEFT_OF, image.getId());
			this.summary.setLayoutParams(params);
			summary.setPadding(20, 0, 0, 5);
			summary.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		
			this.frameButton = new FrameButton(activity, inner, listener, style);
			this.content.addView(frameButton.getFrame());
			
			setTitleAndSummary(getString(titleId), getString(summaryId));
			// Kept so performClick can call the listener directly, passing the FrameButton's click
			// layout as the view.
			this.listener = listener;
		}


		public RelativeLayout getContent() {
			return content;
		}

	
		public void performClick() {
			if (listener != null) 
				listener.onClick(frameButton.getClickLayout());
		}

	
		/**
		 * The description "title summary" is copied to the icon, the row and the click layout, and
		 * the row is made focusable.
		 */
		public void setTitleAndSummary(String newtitle, String newsummary) {
			title.setText(newtitle);
			summary.setText(newsummary);
			String description = newtitle + " " + newsummary;
			image.setContentDescription(description);
			this.content.setFocusable(true);
			this.content.setContentDescription(description);
			this.frameButton.getClickLayout().setContentDescription(description);
		}		
		

		public void enableOnCondition(boolean enable) {
			this.frameButton.enableDisableButtonOnConditon(enable);
		}
	}

	
	/**
	 * QR scanning is offered only with a rear camera on a device that is neither a simulator nor
	 * an emulator.
	 */
	private boolean isQRCodeEnabled() {
		return DeviceTools.isRearCamera(this.getApplicationContext()) && 
		       !DeviceTools.isSimulator() && 
		       !DeviceTools.isEmulator();
	}


	private void performUpload() {
		startActivityForResult(new Intent(getApplicationContext(), ApplicationUploadActivity.class), 0);
	}		

	
	private void performManage() {
		startActivityForResult(new Intent(getApplicationContext(), ApplicationListActivity.class), 0);
	}


	private void performManageWeb() {
		startActivityForResult(new Intent(getApplicationContext(), AppWebListActivity.class), 0);
	}


	private void performPassive() {
		ActivityScheduler.instance(this).openPassive();		
	}


	private void performQrCodeOrSetting() {
		if (isQRCodeEnabled()) 
			 openQRCode();
		else 
			ActivityScheduler.instance(this).callSettings();
	}	

	
	private void performConnect() {
		getStatusBar().changeConnectionStatus();
	}


	@Override
	protected void updateButtons(boolean logged) {
		boolean isActiveMode = !getModelPersistance().isPassiveMode();
	
		final boolean isWebUiOnly = DeviceTools.instance(this).isWebUiOnly();
		
		// Upload and application management need login, active mode and a device that is not
		// web-UI-only; the web list allows web-UI-only devices; passive needs only login. Example:
		// logged in and in passive mode leaves only the passive entry enabled.
		uploadMenu.enableOnCondition(logged && isActiveMode && !isWebUiOnly);
		passiveMenu.enableOnCondition(logged);
		manageMenu.enableOnCondition(logged && isActiveMode && !isWebUiOnly);
		manageWebMenu.enableOnCondition(logged && isActiveMode);

		// The connect entry switches between disconnect and connect labels to match the login
		// state.
		if (logged) 
			connectMenu.setTitleAndSummary(getString(R.string.label_main_disconnect), getString(R.string.label_main_disconnect_hint));
		else 
			connectMenu.setTitleAndSummary(getString(R.string.label_main_connect), getString(R.string.label_main_connect_hint));
	}
	

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		plugListeners();
	}
	

	private void openQRCode() {
		ActivityScheduler.instance(this).callQRCode();		
	}	
	

    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Refreshed after any child activity returns, so a key_address changed while away is
    	// shown.
    	updateServer();
    }


	public Object[] getRefreshParams() {
		return null;
	}
}
