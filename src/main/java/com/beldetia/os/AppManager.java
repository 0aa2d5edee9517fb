/*
 * Lists installed packages through PackageManager and wraps each one as an AppInfo. It passes
 * itself to every AppInfo as the source of the PackageManager, the Context and the icon directory.
 * Filtering has two stages: onFilter sees the raw PackageInfo before the costlier AppInfo
 * construction, and onSubmit sees the built AppInfo, which is disposed at once if rejected.
 * getVrAppInfoList uses the second stage to keep packages whose VR flags overlap a mask.
 */
package com.beldetia.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    protected Context mContext;
    /**
     * Set to Android/data/<own package>/files on external storage, built as a string. It stays
     * null when the context is null.
     */
    protected String mPersistentDataPath;
    protected PackageManager mPackageManager;

    /**
     * With a null context every field stays null, and getAppInfoList returns its destination list
     * unchanged.
     */
    public AppManager(Context context) {
        this.mContext = context;
        if (mContext != null) {
            this.mPackageManager = mContext.getPackageManager();
            mPersistentDataPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + "/files";
            Log.i(TAG, "AppManager is initialized successfully:mPersistentDataPath=" + mPersistentDataPath);
        }
    }

    public interface AppInfoFilter {
        /**
         * 第一级过滤，用于skip不合格的项，加快检索速度
         */
        boolean onFilter(PackageInfo pi);

        /**
         * 第一级过滤剩余的项,用于skip不合格的项后置过滤
         */
        boolean onSubmit(AppInfo ai);
    }

    /**
     * Appends to dstAppInfoList when one is given, so repeated calls accumulate entries; a new
     * list is created only for null. packageFlags decide which PackageInfo fields AppInfo can
     * read, since metadata and activities are only present when requested.
     */
    public List<AppInfo> getAppInfoList(int packageFlags, AppInfoFilter filter, List<AppInfo> dstAppInfoList) {
        if (dstAppInfoList == null)
            dstAppInfoList = new ArrayList<>();

        if (mPackageManager != null) {
            List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(packageFlags);

            if (filter == null) {
                for (PackageInfo pi : packageInfoList) {
                    dstAppInfoList.add(new AppInfo(this, pi));
                }
            } else {
                for (PackageInfo pi : packageInfoList) {
                    if (filter.onFilter(pi)) {
                        AppInfo ai = new AppInfo(this, pi);
                        if (filter.onSubmit(ai)) {
                            dstAppInfoList.add(ai);
                        } else {
                            // Rejected wrappers are disposed so that bitmaps they drew are
                            // recycled right away.
                            ai.dispose();
                        }
                    }
                }
            }
        }
        return dstAppInfoList;
    }

    public List<AppInfo> getAppInfoList(AppInfoFilter filter) {
        return getAppInfoList(PackageManager.GET_META_DATA, filter, null);
    }

    /**
     * Example: a mask of CARDBOARD|DAYDREAM (5) keeps an app flagged DAYDREAM (4), because 4 & 5 =
     * 4, and drops one flagged GEARVR (2).
     */
    public List<AppInfo> getVrAppInfoList(final int vrPlatformMask) {
        // GET_ACTIVITIES too: Cardboard and Daydream are found from the package's activities.
        return getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, new AppInfoFilter() {
            @Override
            public boolean onFilter(PackageInfo pi) {
                // Every package passes the first stage, so each one is fully built, icons
                // included, before the mask test.
                return true;
            }

            @Override
            public boolean onSubmit(AppInfo ai) {
                return (ai.mVrPlatform & vrPlatformMask) != 0;
            }
        }, null);
    }
}
