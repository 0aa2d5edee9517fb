package com.beldetia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * 
 * System related tools class.
 * 
 */
public class SystemUtil {
	
	///* Is Admin? Sysroot? State Shared */
	
	private static final int kSystemRootStateEnable = 1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateUnknow = -1;
	private static int sSystemRootState = kSystemRootStateUnknow;

	/**
	 * Returns true if the current system is ROOT, otherwise false.
	 */
	public static boolean isRooted() {
		// The result is cached after the first check, so a su binary added or removed later is not
		// seen during this process.
		if ((sSystemRootState == kSystemRootStateEnable)) return true;
		if ((sSystemRootState == kSystemRootStateDisable)) return false;
		String[] kSuSearchPaths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
		int len = kSuSearchPaths.length;
		for (int i = 0; (i < len); i++) {
			try {
				File f = new File ((kSuSearchPaths [i] + "su"));
				// Any exception stops the search and caches "not rooted" for the rest of the
				// process.
				if ((f != null && f.exists())) {
					sSystemRootState = kSystemRootStateEnable;
					return true;
				}
			} catch (Exception xe) { break ; }
		}
		sSystemRootState = kSystemRootStateDisable;
		return false;
	}

	/**
	 * Checks input package name is installed.
	 */
	public static boolean isAppInstalled(Context ctx , String packageName)
	{
		PackageManager packageManager = ctx.getPackageManager();	
		boolean installed = false;
		try {
			// Lookup by package name; only NameNotFoundException counts as not installed.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch(PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/** Gets the application metadata from Android, returns null if app info failed. */
	public static Bundle getApplicationMetaData(Context ctx) {
		return getApplicationMetaData(ctx, null);
	}
	/** Gets the application metadata from Android, returns null if app info failed. */
	public static Bundle getApplicationMetaData(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		// A null or empty package name means this app's own package.
		if (StringUtil.isNullOrEmpty(packageName)) packageName = ctx.getPackageName();
		Bundle metaData = null;
  	  	try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	  	  	// Can be null even on success when the manifest declares no meta-data.
	  	  	metaData = ai.metaData;
	  	} catch (PackageManager.NameNotFoundException e) {
	  		e.printStackTrace();
	  	}
  	  	return metaData;
	}

	/** Checks whether the current package has been granted the permission. */
	public static boolean checkPermission(Context ctx, String perm) {		
		PackageManager pm = ctx.getPackageManager();
		return (PackageManager.PERMISSION_GRANTED == (pm.checkPermission(perm, ctx.getPackageName())));		
	}

	/** Shows a simple message box. */
	public static void showMessageBox(Context ctx, String messageBoxText, String caption, String buttonOk, final Runnable onClickOk, String buttonCancel, final Runnable onClickCancel) {
		AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);
		msgBox.setTitle(caption);
		msgBox.setMessage(messageBoxText);
		// A button appears only when its callback is non-null; its label is ignored otherwise, and
		// with neither callback the dialog has no buttons.
		if ((onClickOk != null)) {
			msgBox.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClickOk.run();
				}
			});
		}
		if ((onClickCancel != null)) {
			msgBox.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClickCancel.run();
				}
			});
		}
		msgBox.show();
	}

	/** Opens specified url with an android view intent. */
	public static void openUrl(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Throws ActivityNotFoundException if nothing handles the URI; a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK, which is not set.
        ctx.startActivity(it);
	}
	
}
