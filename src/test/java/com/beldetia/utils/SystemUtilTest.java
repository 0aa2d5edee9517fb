/*
 * Checks SystemUtil and StringUtil against Robolectric's package manager, dialog and activity
 * shadows. The first test installs a service package with metadata and edits the test app's own
 * package info, so every lookup has one present case and one absent case. The second test presses
 * message-box buttons and checks the URL view intent. The third covers joining, padding and the
 * special-character check.
 */
package com.beldetia.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void answersRootInstalledAppsMetaDataAndPermissions() {
        // The shadow package manager lets the test install packages and edit the app's own
        // PackageInfo without a device.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.beldetia.xdevice_service";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("mode", "host");
        pm.installPackage(pi);
        // The app's own package info is changed in place, so the no-argument metadata lookup and
        // the permission check see "own" and BLUETOOTH.
        PackageInfo self = pm.getInternalMutablePackageInfo(activity.getPackageName());
        self.applicationInfo.metaData = new Bundle();
        self.applicationInfo.metaData.putInt("own", 1);
        self.requestedPermissions = new String[] {Manifest.permission.BLUETOOTH};
        // Flags match requestedPermissions by index; marking BLUETOOTH granted is what makes
        // checkPermission true, while CAMERA is not requested at all.
        self.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};

        assertFalse(SystemUtil.isRooted());
        assertTrue(SystemUtil.isAppInstalled(activity, "com.beldetia.xdevice_service"));
        assertFalse(SystemUtil.isAppInstalled(activity, "no.such.app"));
        assertEquals("host", SystemUtil.getApplicationMetaData(activity, "com.beldetia.xdevice_service").getString("mode"));
        assertEquals(1, SystemUtil.getApplicationMetaData(activity).getInt("own"));
        // A package that is not installed gives null metadata instead of an exception.
        assertNull(SystemUtil.getApplicationMetaData(activity, "no.such.app"));
        assertTrue(SystemUtil.checkPermission(activity, Manifest.permission.BLUETOOTH));
        assertFalse(SystemUtil.checkPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void messageBoxButtonsRunTheirCallbacksAndOpenUrlViews() {
        final List<String> ran = new ArrayList<>();
        // The "No" button has a label but a null callback, and the dialog hides it (GONE), so a
        // button is shown only when it has a callback.
        SystemUtil.showMessageBox(activity, "text", "title", "OK", () -> ran.add("ok"), "No", null);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, box.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Here the positive label and callback are both null, so the positive button is hidden and
        // only "No" runs its callback.
        SystemUtil.showMessageBox(activity, "text", "title", null, null, "No", () -> ran.add("no"));
        box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, box.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets any work posted by the clicks run before the order of the
        // callbacks is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok", "no"), ran);

        SystemUtil.openUrl(activity, "https://example.com/a");
        // openUrl starts an ACTION_VIEW activity whose data is the URL exactly as given.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void stringsJoinPadAndFindSpecialCharacters() {
        assertEquals("a, 1, b", StringUtil.join(", ", new Object[] {"a", 1, "b"}));
        // Padding "7" to width 3 puts two '0' characters in front and gives "007"; padRight puts
        // the fill characters after the text instead.
        assertEquals("007", StringUtil.padLeft("7", 3, '0'));
        assertEquals("ab..", StringUtil.padRight("ab", 4, '.'));
        // Text longer than the width comes back whole and is not cut to 2 characters.
        assertEquals("abc", StringUtil.padLeft("abc", 2, '0'));
        // Hyphen, underscore, space and non-Latin letters do not count as special, and neither
        // does an empty string, while '#' does.
        assertFalse(StringUtil.isConSpeCharacters("SN-01_ab 中文"));
        assertFalse(StringUtil.isConSpeCharacters(""));
        assertTrue(StringUtil.isConSpeCharacters("SN#01"));
    }
}
