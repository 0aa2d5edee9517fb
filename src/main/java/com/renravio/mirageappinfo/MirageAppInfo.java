/*
 * Lists installed packages whose application meta-data sets the boolean support_mirage_ar to true,
 * and returns their package names as one comma-separated string.
 */
package com.renravio.mirageappinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MirageAppInfo {

    public static String GetSupportMirageAppList(Context context) {

        ArrayList<String> appList = new ArrayList<String>();

        // Without GET_META_DATA, applicationInfo.metaData stays null and no package would match.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo p : packageInfoList) {
            ApplicationInfo appInfo = p.applicationInfo;
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                boolean supportMirageAR = bundle.getBoolean("support_mirage_ar", false);
                if (supportMirageAR) {
                    appList.add(appInfo.packageName);
                }
            }
        }

        // When nothing matches, the result is an empty string; names keep the order the package
        // manager returned.
        return TextUtils.join(",", appList);
    }

}
