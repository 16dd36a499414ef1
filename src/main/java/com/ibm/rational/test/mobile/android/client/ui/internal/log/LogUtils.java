/*
 * Maps each log level to a display label, which is the enum name. It also maps each level to one
 * of two platform dialog icons, decoded on first use and then cached.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;

/**
 * Label and icon of each log level, for the log screen and the pop-up messages.
 */
public class LogUtils {
	private static LogUtils __instance;

	private Context context;
	private Bitmap bmpAlert;
	private Bitmap bmpInfo;

	private LogUtils(Context context) {
		// The application context is kept so the singleton never holds on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized LogUtils instance(Context context) {
		if (__instance == null) {
			__instance = new LogUtils(context);
		}
		return __instance;
	}

	public String getLevelLabel(LogLevel level) {
		return level.name();
	}

	/**
	 * Warnings, errors and fatal errors get the alert icon, the other levels the information icon.
	 */
	public Bitmap getLevelBitmap(LogLevel level) {
		// Trace, Debug, Info and any other level take the default branch.
		switch (level) {
		case Warning:
		case Error:
		case Fatal:
			if (bmpAlert == null) {
				bmpAlert = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_alert);
			}
			return bmpAlert;
		default:
			if (bmpInfo == null) {
				bmpInfo = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_info);
			}
			return bmpInfo;
		}
	}
}
