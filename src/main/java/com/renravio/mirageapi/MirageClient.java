/*
 * Client side of a Binder connection to a MirageService, kept as one shared instance. init binds
 * to the service in the launcher package and falls back to the app's own copy when the system
 * refuses that bind. The ServiceConnection stores the IMirageService proxy, initialises it with
 * the saved device version and launch mode, and tells the listener. The forwarding methods check
 * that the proxy is set, make one remote call and keep a fixed default result when unbound, so a
 * RemoteException never reaches callers. exit tears the binding down and clears the proxy.
 */
package com.renravio.mirageapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;
import com.renravio.mirageapi.utils.Logger;
import com.renravio.mirageapi.utils.Util;

public class MirageClient {
    private static final String TAG = MirageClient.class.getSimpleName();
    /**
     * Shared by MirageApi; all connection state lives in this one object.
     */
    public static MirageClient instance = new MirageClient();
    private MirageListener                    mMirageListener;
    /**
     * Binder proxy, set in onServiceConnected and cleared on disconnect or exit. While it is null,
     * the remote calls below are skipped.
     */
    private IMirageService mService;
    /**
     * Saved by init so that the connection callback, which runs later, can pass them to the
     * service.
     */
    private int                                        mDeviceVersion;
    private int                                        mLaunchMode;
    /**
     * True when the bound service runs in a package other than this app's; set by the bind
     * methods.
     */
    private              boolean                       isClient = false;

    /**
     * Same effect as setListener: both replace the single listener.
     */
    public void setMirageListener(MirageListener mirageListener) {
        mMirageListener = mirageListener;
    }

    /**
     * Logs an error each time it is called while unbound.
     */
    private boolean isServiceAlive() {
        if (mService == null) {
            Logger.e(TAG, "MirageService is not alive");
        }

        return mService != null;
    }

    /**
     * Always requests a new binding, even when already connected. In that case the listener, if
     * set, is first told onServiceConnected(1) right away. The return value only says whether
     * bindService accepted the request.
     */
    public boolean init(Activity context, int deviceVersion, int launchMode) {
        Logger.i(TAG, "init " + deviceVersion + " " + launchMode);

        mDeviceVersion = deviceVersion;
        mLaunchMode = launchMode;

        if (mService != null && mMirageListener != null) {
            mMirageListener.onServiceConnected(1);
        }

        return bindLauncherOrSelfService(context);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i(TAG, "onServiceConnected");

            mService = IMirageService.Stub.asInterface(service);

            try {
                Context context = ContextProvider.getActivity();
                if (context != null) {
                    int ret = mService.init(mDeviceVersion, mLaunchMode);
                    Logger.i(TAG, "init ret=" + ret);
                    if (mMirageListener != null) {
                        mMirageListener.onServiceConnected(ret);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i(TAG, "onServiceDisconnected");

            mService = null;
            if (mMirageListener != null) {
                mMirageListener.onServiceDisconnected();
            }
        }
    };

    /**
     * Binds the service inside the package that Util.getBindDevicePackage names, and marks this
     * app as a client when that package is not its own. BIND_ABOVE_CLIENT tells the system the
     * service matters more than this app.
     */
    private boolean bindRunningSdkService(Activity context) {
        Intent intent = new Intent();
        String runingPackage = Util.getBindDevicePackage();
        isClient = !TextUtils.equals(runingPackage,context.getPackageName());
        intent.setComponent(new ComponentName(runingPackage, Constant.SERVICE_NAME));
        if (intent.getComponent() != null) {
            Logger.i(TAG, "bindService " + intent.getComponent().toShortString());
        }
        return context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }

    /**
     * Tries the launcher package's service first. If the system refuses that bind, it binds the
     * same service class inside this app and returns that result. Example: run from the launcher
     * package itself, the first bind succeeds and isClient is false. Run from any other package
     * while the launcher is installed, isClient is true.
     */
    private boolean bindLauncherOrSelfService(Activity context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Constant.LAUNCHER_PACKAGE, Constant.SERVICE_NAME));
        boolean isBoundLauncherService = context.bindService(intent, mServiceConnection,
                                                             Context
                                                                     .BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        if (isBoundLauncherService) {
            Logger.i(TAG, "Bound Launcher Service");
            isClient = !TextUtils.equals(Constant.LAUNCHER_PACKAGE, context.getPackageName());
        } else {
            // Android expects unbindService even after bindService returned false, so the
            // connection is released before it is reused for the fallback bind.
            context.unbindService(mServiceConnection);
            intent.setComponent(new ComponentName(context.getPackageName(), Constant.SERVICE_NAME));
            Logger.i(TAG, "bind Self Service");
            isClient = false;
            return context.bindService(intent, mServiceConnection, Context
                    .BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
        return true;
    }

    /**
     * Returns the service's exit result, or 0 when unbound or when the remote call fails. The
     * unbind and the cleared proxy happen even if exit threw.
     */
    public int exit() {
        Logger.i(TAG, "exit");
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.exit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The binding that init made ends here; a later init binds again.
            Activity activity = ContextProvider.getActivity();
            // If the activity was collected, the binding is not released, but the proxy is still
            // cleared so later calls are skipped.
            if (activity != null) {
                activity.unbindService(mServiceConnection);
            }
            mService = null;
        }

        return ret;
    }

    public void onResume() {
        Logger.i(TAG, "onResume");
        if (isServiceAlive()) {
            try {
                mService.onResume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onPause() {
        Logger.i(TAG, "onPause");
        if (isServiceAlive()) {
            try {
                mService.onPause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method and the getters below share one pattern: the initial result (0 here) is kept
     * when unbound or when the remote call throws RemoteException.
     */
    public int getInputDeviceHandle(String deviceName) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getInputDeviceHandle(deviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setTrackerPose(int which,float height, float depth, float pitch) {
        if (isServiceAlive()) {
            try {
                mService.setTrackerPose(which, height, depth, pitch);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * output is passed to the service to be filled; when unbound it is left unchanged.
     */
    public int getInputState(int which, ControllerState output) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getControllerState(which, output);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int getInputState(int which, TrackerState output) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getTrackerState(which, output);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int sendMessage(int which, int Msg, int wParam, int lParam) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.sendMessage(which, Msg, wParam, lParam);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int sendRecenterMessage(int which, float wParam, int lParam) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.sendRecenterMessage(which, wParam, lParam);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int updateInputState(int which) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.updateInputState(which);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * When unbound or on RemoteException the result is false, whatever defaultValue is;
     * defaultValue is only forwarded to the service.
     */
    public boolean getBool(int which, int fieldID, boolean defaultValue) {
        boolean ret = false;
        if (isServiceAlive()) {
            try {
                ret = mService.getBool(which, fieldID, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public void setBool(int which, int fieldID, boolean value) {
        if (isServiceAlive()) {
            try {
                mService.setBool(which, fieldID, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rule: 0 when unbound, regardless of defaultValue.
     */
    public int getInt(int which, int fieldID, int defaultValue) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getInt(which, fieldID, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setInt(int which, int fieldID, int value) {
        if (isServiceAlive()) {
            try {
                mService.setInt(which, fieldID, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 0 when unbound, regardless of defaultValue.
     */
    public float getFloat(int which, int fieldID, float defaultValue) {
        float ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getFloat(which, fieldID, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setFloat(int which, int fieldID, float value) {
        if (isServiceAlive()) {
            try {
                mService.setFloat(which, fieldID, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fallback is the initial ret, not defaultValue.
     */
    public String getString(int which, int fieldID, String defaultValue) {
        String ret = "";
        if (isServiceAlive()) {
            try {
                ret = mService.getString(which, fieldID, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setString(int which, int fieldID, String value) {
        if (isServiceAlive()) {
            try {
                mService.setString(which, fieldID, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * history and node are passed through unchanged; the service fills output and returns a
     * status, which is 0 when unbound.
     */
    public int getNodePosition(int which, int history, int node, Vector3 output) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getNodePosition(which, history, node, output);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int getControllerCount() {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getControllerCount();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setControllerCount(int count) {
        if (isServiceAlive()) {
            try {
                mService.setControllerCount(count);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setControllerPairingMode(boolean start) {
        if (isServiceAlive()) {
            try {
                mService.setControllerPairingMode(start);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(MirageListener listener) {
        mMirageListener = listener;
    }

    /**
     * Needs a live activity for the Logger; without one, nothing happens. Unlike the other
     * methods, it does not touch the service.
     */
    public void logToFile() {
        Context context = ContextProvider.getActivity();
        if (context != null) {
            Logger.getInstance(context, "").startLogToFile();
        }
    }

    /**
     * One remote call fills all three outputs.
     */
    public int getAllState(ControllerState controller1, Vector3 node3Vector, Vector3 node5Vector) {
        int ret = 0;
        if (isServiceAlive()) {
            try {
                ret = mService.getAllState(controller1, node3Vector, node5Vector);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void saveBrightness(float brightness) {
        if (isServiceAlive()) {
            try {
                mService.saveBrightness(brightness);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the two failure cases apart: 0 when no service is bound, -1 when the remote call
     * throws.
     */
    public float getBrightness(){
        float brightness = 0;
        if (isServiceAlive()) {
            try {
                brightness = mService.getBrightness();
            } catch (RemoteException e) {
                e.printStackTrace();
                brightness = -1f;
            }
        }
        return brightness;
    }

    /**
     * Reports false when ContextProvider no longer holds an activity; otherwise returns the value
     * the last bind set.
     */
    public boolean isClient() {
        if (ContextProvider.getActivity() == null) {
            Log.e(TAG, "isClient: activity is null");
            return false;
        }
        return isClient;
    }

    /**
     * Key-value store on the service side; MirageApi encodes typed values as text before calling
     * this. Does nothing when unbound.
     */
    public void putData (String key, String value) {
        if (isServiceAlive()) {
            try {
                mService.putData(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's value for key. The initial value is kept when unbound or when the call
     * fails.
     */
    public String getData (String key) {
        String value = "";
        if (isServiceAlive()) {
            try {
                value = mService.getData(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
