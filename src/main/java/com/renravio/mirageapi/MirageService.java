/*
 * Exposes the device layer to other processes as a bound service. onBind hands out one
 * IMirageService.Stub, and each of its methods forwards to a single MirageImpl held by the service
 * and passes the result back unchanged. init registers this service in ContextProvider so
 * MirageImpl can start the native layer, and when all clients unbind the native layer is shut down
 * through exit. Stub methods run on binder threads, so concurrent calls reach MirageImpl at the
 * same time.
 */
package com.renravio.mirageapi;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;
import com.renravio.mirageapi.utils.Logger;

public class MirageService extends Service{

    private final static String TAG = MirageService.class.getSimpleName();

    /**
     * One instance per service object, though the static state inside MirageImpl (position buffer,
     * brightness, data map) is process-wide anyway.
     */
    private MirageImpl mMirageImpl = new MirageImpl();

    public MirageService() {
    }

    /**
     * Every binder method is a one-line delegation; getControllerState and getTrackerState both
     * land on the overloaded MirageImpl.getInputState, picked by the type of the state argument.
     */
    private IMirageService.Stub mBinder = new IMirageService.Stub(){

        @Override
        public int init(int deviceVersion, int launchMode) throws RemoteException {
            Logger.i(TAG,"init in " + getPackageName());
            // Must come before mMirageImpl.init: hwInit reads ContextProvider.getService() and
            // skips XDeviceApi.init when it is null.
            ContextProvider.setService(MirageService.this);
            return mMirageImpl.init(deviceVersion, launchMode);
        }

        @Override
        public int exit() throws RemoteException {
            return mMirageImpl.exit();
        }

        @Override
        public void onPause() throws RemoteException {
            mMirageImpl.onPause();
        }

        @Override
        public void onResume() throws RemoteException {
            mMirageImpl.onResume();
        }

        @Override
        public int getInputDeviceHandle(String serialNumber) throws RemoteException {
            return mMirageImpl.getInputDeviceHandle(serialNumber);
        }

        @Override
        public int getControllerState(int handle, ControllerState s) throws RemoteException {
            return mMirageImpl.getInputState(handle, s);
        }

        @Override
        public int getTrackerState(int handle, TrackerState s) throws RemoteException {
            return mMirageImpl.getInputState(handle, s);
        }

        @Override
        public void setTrackerPose(int dId, float height, float depth, float pitch) throws RemoteException {
            mMirageImpl.setTrackerPose(dId, height, depth, pitch);
        }

        @Override
        public int sendMessage(int handle, int Msg, int wParam, int lParam) throws RemoteException {
            return mMirageImpl.sendMessage(handle, Msg, wParam, lParam);
        }

        @Override
        public int sendRecenterMessage(int deviceHandle, float wParam, int lParam) throws RemoteException {
            return mMirageImpl.sendRecenterMessage(deviceHandle, wParam, lParam);
        }

        @Override
        public int updateInputState(int handle) throws RemoteException {
            return mMirageImpl.updateInputState(handle);
        }

        // The parameter did arrives as MirageImpl's field argument; the same holds for every
        // getter and setter below.
        @Override
        public boolean getBool(int handle, int did, boolean defaultValue) throws RemoteException {
            return mMirageImpl.getBool(handle, did, defaultValue);
        }

        @Override
        public void setBool(int handle, int did, boolean value) throws RemoteException {
            mMirageImpl.setBool(handle, did, value);
        }

        @Override
        public int getInt(int handle, int did, int defaultValue) throws RemoteException {
            return mMirageImpl.getInt(handle, did, defaultValue);
        }

        @Override
        public void setInt(int handle, int did, int value) throws RemoteException {
            mMirageImpl.setInt(handle, did, value);
        }

        @Override
        public float getFloat(int handle, int did, float defaultValue) throws RemoteException {
            return mMirageImpl.getFloat(handle, did, defaultValue);
        }

        @Override
        public void setFloat(int handle, int did, float value) throws RemoteException {
            mMirageImpl.setFloat(handle, did, value);
        }

        @Override
        public String getString(int handle, int did, String defaultValue) throws RemoteException {
            return mMirageImpl.getString(handle, did, defaultValue);
        }

        @Override
        public void setString(int handle, int did, String value) throws RemoteException {
            mMirageImpl.setString(handle, did, value);
        }

        @Override
        public int getNodePosition(int dId, int nRank, int nNode, Vector3 pos) throws RemoteException {
            // Locks MirageImpl's static buffer, so concurrent binder calls for different nodes
            // wait for each other here.
            return mMirageImpl.getNodePosition(dId, nRank, nNode, pos);
        }

        @Override
        public int getControllerCount() throws RemoteException {
            return mMirageImpl.getControllerCount();
        }

        @Override
        public void setControllerCount(int count) throws RemoteException {
            mMirageImpl.setControllerCount(count);
        }

        @Override
        public void setControllerPairingMode(boolean is_enabled) throws RemoteException {
            mMirageImpl.setControllerPairingMode(is_enabled);
        }

        @Override
        public int getAllState(ControllerState controller1, Vector3 node3Vector, Vector3 node5Vector) throws RemoteException {
            // Returns the digit-packed result of the three reads; see MirageImpl.getAllState for
            // the layout.
            return mMirageImpl.getAllState(controller1,node3Vector,node5Vector);
        }

        @Override
        public void saveBrightness(float brightness) throws RemoteException {
            mMirageImpl.saveBrightness(brightness);
        }

        @Override
        public float getBrightness() throws RemoteException {
            return mMirageImpl.getBrightness();
        }

        @Override
        public void putData(String key, String value) throws RemoteException {
            // A value put by one client can be read by any other client of this process through
            // getData, because MirageImpl keeps it in a static map.
            mMirageImpl.putData(key,value);
        }

        @Override
        public String getData(String key) throws RemoteException {
            return mMirageImpl.getData(key);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG,"onBind");
        // Returns the same stub for every bind, so all clients share one MirageImpl.
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind: ");
        // Android calls onUnbind once all clients have disconnected, so the native layer is shut
        // down when the last client leaves; super.onUnbind returns false, so onRebind is not
        // requested.
        mMirageImpl.exit();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Mirage Device");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any notification set by startForeground; true asks for it to be taken down along
        // with the foreground state.
        stopForeground(true);
    }
}
