/*
 * Builds a launcher-style record from one PackageInfo. The constructor loads the label and icon
 * through the AppManager's PackageManager, turns drawables into bitmaps with drawable2Bitmap, and
 * sets VR flag bits from application and activity metadata. The path getters write those bitmaps
 * as PNG files under the manager's mPersistentDataPath via saveBitmap, and they return the bare
 * file name rather than a full path. startActivity launches the package through the manager's
 * Context, and dispose() must run when the record is dropped so that bitmaps drawn here are
 * released.
 */
package com.beldetia.os;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps one installed package: name, icons as bitmaps, and a bitmask of detected VR platforms.
 * Bitmaps drawn here are owned until dispose() recycles them.
 */
public class AppInfo {
    /**
     * 参见{@link android.content.pm.PackageInfo }
     */
    protected PackageInfo mPackageInfo;
    /**
     * Shared owner that supplies the PackageManager, the Context used for launching, and the
     * directory that receives icon files.
     */
    protected AppManager mManager;

    /**
     * Bits OR-ed into mVrPlatform. The constructor sets at most one of them, because each
     * detection step is skipped once a bit is set and the activity scan breaks on its first hit.
     */
    public static final int VR_PLATFORM_CARDBOARD = 0x00000001;
    public static final int VR_PLATFORM_GEARVR = 0x00000002;
    public static final int VR_PLATFORM_DAYDREAM = 0x00000004;

    /**
     * Returns null for any drawable that is neither a BitmapDrawable nor a NinePatchDrawable, such
     * as a vector drawable. In that case the matching bitmap field stays null and its path getter
     * returns an empty string.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy, shared through the icon cache; dispose()
            // leaves it to the drawable.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            // Nine-patch drawables are drawn at their intrinsic size. Non-opaque ones get
            // ARGB_8888 to keep alpha; opaque ones get RGB_565, which uses half the bytes per
            // pixel.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, or the drawable paints into whatever bounds it had
            // before.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            bitmap = null;
        }
        return bitmap;

    }

   /**
    * Writes the bitmap as a PNG to path/fileName and creates the directory first if needed. PNG is
    * lossless, so the quality argument 100 has no effect. When isOverwrite is false an existing
    * file is left untouched. If the stream cannot be opened, the failure is only printed and
    * nothing is written.
    */
   public void saveBitmap(String path, String fileName, Bitmap bitmap, boolean isOverwrite) throws IOException {

        FileOutputStream fOut = null;
        try {
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            String fullPath = path + "/" + fileName;
            if (!isOverwrite) {
                if (new File(fullPath).exists())
                    return;
            }

            fOut = new FileOutputStream(fullPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Null here means the open failed; compressing into a null stream would throw.
        if (fOut == null) {
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * With a null packageInfo every field keeps its default, so the bitmaps are null and the path
     * getters return empty strings.
     */
    public AppInfo(AppManager manager, PackageInfo packageInfo) {
        mManager = manager;
        this.mPackageInfo = packageInfo;
        if (mPackageInfo != null) {
            // metaData is only filled in when the package was fetched with GET_META_DATA;
            // otherwise it is null and the application-level check is skipped.
            final Bundle metaData = mPackageInfo.applicationInfo.metaData;
            mPackageName = mPackageInfo.packageName;
            mName = mPackageInfo.applicationInfo.loadLabel(mManager.mPackageManager).toString();
            mIcon = mManager.mPackageManager.getApplicationIcon(mPackageInfo.applicationInfo);
            mIconBm = drawable2Bitmap(mIcon);

            // Detection order is application metadata first, which can set GEARVR, then the
            // activities. The mVrPlatform == 0 guards make the first hit win.
            mVrPlatform = 0;
            if (mVrPlatform == 0 && metaData != null) {
                // Only the exact value vr_only counts. A missing key reads as the empty default
                // and does not match.
                if ("vr_only".equals(metaData.getString("com.samsung.android.vr.application.mode", ""))) {
                    mVrPlatform |= VR_PLATFORM_GEARVR;
                }
            }
            if (mVrPlatform == 0) {
                // activities is null unless GET_ACTIVITIES was requested, as getVrAppInfoList
                // does.
                ActivityInfo[] activityInfos = mPackageInfo.activities;
                if (activityInfos != null && activityInfos.length != 0) {
                    for (ActivityInfo ai : activityInfos) {
                        // This check runs for each activity before that activity's metadata is
                        // read. An earlier activity with this class name therefore yields
                        // CARDBOARD even if a later activity carries the icon metadata.
                        if ("com.google.unity.GoogleUnityActivity".equals(ai.name)) {
                            mVrPlatform |= VR_PLATFORM_CARDBOARD;
                            break;
                        }

                        Bundle activityMetaData = ai.metaData;
                        if (activityMetaData != null) {
                            if (activityMetaData.get("com.google.android.vr.icon") != null) {
                                mVrPlatform |= VR_PLATFORM_DAYDREAM;
                                // The metadata values are drawable resource ids of the package.
                                mFrontIcon = mManager.mPackageManager.getDrawable(mPackageName, activityMetaData.getInt("com.google.android.vr.icon"), mPackageInfo.applicationInfo);
                                mFrontIconBm = drawable2Bitmap(mFrontIcon);
                                mBackIcon = mManager.mPackageManager.getDrawable(mPackageName, activityMetaData.getInt("com.google.android.vr.icon_background"), mPackageInfo.applicationInfo);
                                // The background bitmap can still be null if its drawable type
                                // cannot be converted; getBackIconPath then returns an empty
                                // string.
                                mBackIconBm = drawable2Bitmap(mBackIcon);
                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    protected String mPackageName;
    protected String mName;
    protected Drawable mIcon;
    protected Bitmap mIconBm;
    protected int mVrPlatform;

    protected Drawable mFrontIcon;
    protected Bitmap mFrontIconBm;

    protected Drawable mBackIcon;
    protected Bitmap mBackIconBm;

    /**
     * Returns only the file name. For example, package com.x.y labelled "A/B" with tag Icon gives
     * com.x.y_A_B_Icon.png, because slashes are replaced to keep the name a single path component.
     * saveBitmap is called without overwrite, so the file is written once and a later, changed
     * icon keeps the old PNG.
     */
    public String getBitmapPath(String tag, Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        String path = mPackageName + "_" + mName + "_" + tag + ".png";
        path = path.replace("/", "_");

        try {
            saveBitmap(mManager.mPersistentDataPath, path, bitmap, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public String getIconPath() {
        return getBitmapPath("Icon", mIconBm);
    }

    /**
     * Falls back to the plain icon when no front icon was found.
     */
    public String getFrontIconPath() {
        return mFrontIconBm == null ?
                getIconPath() : getBitmapPath("FrontIcon", mFrontIconBm);
    }

    /**
     * Has no fallback, unlike the front icon: returns an empty string when there is no background
     * bitmap.
     */
    public String getBackIconPath() {
        return getBitmapPath("BackIcon", mBackIconBm);
    }


    public void startActivity() {

        Intent intent = mManager.mPackageManager.getLaunchIntentForPackage(mPackageName);
        mManager.mContext.startActivity(intent);
    }

    /**
     * Bitmaps are nulled so a second call does nothing and later path lookups return ""; only the
     * ones drawn here are recycled.
     */
    public void dispose() {
        if (mIconBm != null) {
            if (!(mIcon instanceof BitmapDrawable)) mIconBm.recycle();
            mIconBm = null;
        }
        if (mFrontIconBm != null) {
            if (!(mFrontIcon instanceof BitmapDrawable)) mFrontIconBm.recycle();
            mFrontIconBm = null;
        }
        if (mBackIconBm != null) {
            if (!(mBackIcon instanceof BitmapDrawable)) mBackIconBm.recycle();
            mBackIconBm = null;
        }

    }

}
