package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.ibm.rational.test.mobile.android.client.ui.ApplicationListActivity;
import com.ibm.rational.test.mobile.android.client.ui.MainActivity;
import com.ibm.rational.test.mobile.android.client.ui.R;

/**
 * Centralized shared methods for Android.
 *   
 */
public class Utils {

	private Bitmap bmpEmpty;
	private Bitmap bmpOvlBuilding;
	private Bitmap bmpOvlError;
	private Bitmap bmpOvlRecord;
	private Bitmap bmpOvlPlayback;
	private Bitmap bmpOvlUploaded;

	private Bitmap bmpTest;
	private Bitmap bmpReport;

	private Bitmap bmpFillerButton;

	// shared instance
	private static Utils __instance=null;

	// singleton is requested
	public static Utils instance() {
		// The shared instance is created on the first call.
		if (__instance==null){
			__instance=new Utils();

		}
		return __instance;
	}

	private boolean bitmapInitialized=false;


	// hidden constructor
	private Utils() {
	}

	public Bitmap getBmpOvlBuilding() {
		initializeBitmaps();
		return bmpOvlBuilding;
	}

	public Bitmap getBmpOvlError() {
		initializeBitmaps();
		return bmpOvlError;
	}

	public Bitmap getBmpOvlRecord() {
		initializeBitmaps();
		return bmpOvlRecord;
	}

	public Bitmap getBmpOvlPlayback() {
		initializeBitmaps();
		return bmpOvlPlayback;
	}

	public Bitmap getBmpOvlUploaded() {
		initializeBitmaps();
		return bmpOvlUploaded;
	}

	public Bitmap getBmpTest() {
		initializeBitmaps();
		return bmpTest;
	}

	public Bitmap getBmpReport() {
		initializeBitmaps();
		return bmpReport;
	}

	public Bitmap getBmpFillerButton() {
		initializeBitmaps();
		return bmpFillerButton;
	}

	/**
	 * Every bitmap is decoded on the first call to any getter. MainActivity.getContext() must
	 * already be set by then.
	 */
	private void initializeBitmaps() {
		if (!bitmapInitialized) {
			Resources r = MainActivity.getContext().getResources();
			// icons used in list
			// identical to application - should be from the phone
			bmpEmpty = BitmapFactory.decodeResource(r, R.drawable.no_icon);
			bmpTest = BitmapFactory.decodeResource(r, R.drawable.test);
			bmpReport = BitmapFactory.decodeResource(r, R.drawable.report);
			
			bmpOvlBuilding = BitmapFactory.decodeResource(r, R.drawable.processing_ovr);
			bmpOvlError = BitmapFactory.decodeResource(r, R.drawable.error_ovr);
			bmpOvlRecord = BitmapFactory.decodeResource(r, R.drawable.record_ovr);
			bmpOvlPlayback = BitmapFactory.decodeResource(r, R.drawable.replay_ovr);
			bmpOvlUploaded = BitmapFactory.decodeResource(r, R.drawable.uploaded_ovr);

			// icon used in log 
			bmpFillerButton = BitmapFactory.decodeResource(r, R.drawable.log_clear);

			// The flag is set last, so a decode that throws leaves it false and the next getter
			// tries again.
			bitmapInitialized=true;
		}
	}

	
	/**
	 * return a scaled icon according to the target view size
	 * @param orgIcon
	 * @param view
	 * @return the scaled icon, or null if the icon or the view is null
	 */
	public Bitmap resizeIconToViewSize(Bitmap orgIcon, View view) {
		Bitmap modIcon = null;

		if (orgIcon != null && view != null) {
			int newh = view.getHeight();
			// The result is square, with the view height used for both sides. A view that has not
			// been laid out yet has height 0, which createScaledBitmap rejects.
			modIcon = Bitmap.createScaledBitmap(orgIcon, newh, newh, true);
		}
		return modIcon;
	}

	private int getDesiredIconHeight () {
		return getDesiredIconHeight (.7);
	}

	/**
	 * For example, 0.7 cm / 2.54 = 0.2756 in. At 320 dpi that gives 88 px, and at 160 dpi 44 px,
	 * with the fraction truncated.
	 */
	private int getDesiredIconHeight (double size_cm) {
		// needed as Android does not provide standard profiles like iOS
		// desired size is globally .7cm
		double sizeInch = size_cm / 2.54;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowsManager = (WindowManager) ApplicationListActivity.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		// Without a window manager a fixed 72 px is returned.
		if (windowsManager != null) {
			windowsManager.getDefaultDisplay().getMetrics(dm);
			return (int)(dm.densityDpi * sizeInch);
		}
		else
		{
			// informs the default value and "all set" values
			return 72; // seems reasonnable as default for Android
		}
	}

	private int getDesiredIconWidth () {
		return getDesiredIconWidth (.7);
	}

	/**
	 * This uses the same formula as the height, so resizeIcon produces a square icon of about 0.7
	 * cm.
	 */
	private int getDesiredIconWidth (double size_cm) {
		// needed as Android does not provide standard profiles like iOS
		// desired size is globally .7cm / seems sensible for a 10" tablet
		// but to check for smaller device
		double sizeInch = size_cm / 2.54;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowsManager = (WindowManager) ApplicationListActivity.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		if (windowsManager != null) {
			windowsManager.getDefaultDisplay().getMetrics(dm);
			return (int)(dm.densityDpi * sizeInch);
		}
		else
		{
			// informs the default value and "all set" values
			return 72; // seems reasonnable as default for Android
		}
	}

	public Bitmap resizeIcon (Bitmap orgIcon) {
		Bitmap modIcon = null;

		if (orgIcon != null) {
			modIcon = Bitmap.createScaledBitmap(orgIcon, 
					getDesiredIconWidth (), getDesiredIconHeight(), true);
		}
		return modIcon;
	}

	public Bitmap getEmptyBmp() {
		initializeBitmaps();
		return bmpEmpty;
	}

}
