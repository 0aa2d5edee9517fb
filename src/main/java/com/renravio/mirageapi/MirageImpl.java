/*
 * Gives the device service its working layer: almost every method passes its arguments straight to
 * the static XDeviceApi and returns its result. Beyond that, it starts the native layer only once
 * a service is registered in ContextProvider. It copies node positions out of a shared native
 * buffer under a lock and packs three reads into one decimal number. It keeps a brightness value
 * and a string map in static fields, so every instance in the process sees the same values.
 */
package com.renravio.mirageapi;

import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;
import com.renravio.mirageapi.utils.Logger;
import com.renravio.mirageapi.utils.Util;
import com.beldetia.sdk.XDeviceApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MirageImpl{
    private static final String TAG = MirageImpl.class.getSimpleName();
    /**
     * Buffer shared by every instance and call; getNodePosition copies it into the caller's vector
     * right after the native call, both under its lock, as binder threads call at once.
     */
    private static float[] position = new float[3];

    /**
     * Static, so all clients bound to this process share one key space, and the data lasts only as
     * long as the process; synchronized, as binder threads call at once.
     */
    private static Map<String,String> clientData = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Starts at -1, so getBrightness returns -1 until saveBrightness has run once in this process;
     * being static, one saved value is seen by every instance.
     */
    private static float mBrightness = -1;

    static int i = 0;


    /**
     * Maps the raw int arguments through Util.getDeviceVersion and Util.getLaunchMode, and does
     * nothing when ContextProvider.getService() is null, so the native init needs the service to
     * be registered first.
     */
    private void hwInit(int deviceVersion, int launchMode) {
        Logger.i(TAG, "hwInit");
        if (ContextProvider.getService()!= null) {
            XDeviceApi.init(ContextProvider.getService(), Util.getDeviceVersion(deviceVersion), Util.getLaunchMode(launchMode));
        }
    }

    /**
     * Returns 1 on every call, whether or not hwInit reached XDeviceApi.init.
     */
    int init(int deviceVersion , int launchMode){
        hwInit(deviceVersion ,launchMode);
        return 1;
    }

    int exit(){
        return XDeviceApi.exit();
    }

    void onPause(){
        XDeviceApi.onPause();
    }

    void onResume(){
        XDeviceApi.onResume();
    }

    /** Get the handle of input device. */
    int getInputDeviceHandle(String serialNumber){
        return XDeviceApi.getInputDeviceHandle(serialNumber);
    }

    void setTrackerPose(int dId, float height, float depth, float pitch){
        XDeviceApi.setTrackerPose(dId,height,depth,pitch);
    }

    int getInputState(int handle, ControllerState s){
        return XDeviceApi.getInputState(handle,s);
    }

    int getInputState(int handle, TrackerState s){
        return XDeviceApi.getInputState(handle,s);
    }

    int sendMessage(int handle,int Msg,int wParam,int lParam){
        return XDeviceApi.sendMessage(handle,Msg,wParam,lParam);
    }

    int sendRecenterMessage(int deviceHandle, float wParam, int lParam)
    {
        return XDeviceApi.sendRecenterMessage(deviceHandle,wParam,lParam);
    }

    int updateInputState(int handle){
        return XDeviceApi.updateInputState(handle);
    }

    boolean getBool(int handle,int field,boolean defaultValue){
        return XDeviceApi.getBool(handle,field,defaultValue);
    }

    void setBool(int handle,int field,boolean value){
        XDeviceApi.setBool(handle,field,value);
    }

    int getInt(int handle,int field,int defaultValue){
        return XDeviceApi.getInt(handle,field,defaultValue);
    }

    void setInt(int handle,int field,int value){
        XDeviceApi.setInt(handle,field,value);
    }

    float getFloat(int handle,int field,float defaultValue){
        return XDeviceApi.getFloat(handle,field,defaultValue);
    }

    void setFloat(int handle,int field,float value){
        XDeviceApi.setFloat(handle,field,value);
    }

    String getString(int handle,int field,String defaultValue){
        return XDeviceApi.getString(handle,field,defaultValue);
    }

    void setString(int handle,int field,String value){
        XDeviceApi.setString(handle,field,value);
    }

    /**
     * After the native fill, copies position[0], [1] and [2] into pos.x, pos.y and pos.z and
     * returns the native result unchanged; pos must be non-null and is written whatever ret holds.
     */
    int getNodePosition(int dId, int nRank, int nNode, Vector3 pos){
        synchronized (position) {
            int ret =  XDeviceApi.getNodePosition(dId,nRank,nNode,position);
            pos.x = position[0];
            pos.y = position[1];
            pos.z = position[2];
            return ret;
        }
    }

    int getControllerCount(){
        return XDeviceApi.getControllerCount();
    }

    void setControllerCount(int count){
        XDeviceApi.setControllerCount(count);
    }

    void setControllerPairingMode(boolean is_enabled){
        XDeviceApi.setControllerPairingMode(is_enabled);
    }

    // Packs the three results as decimal digits: controller state, node 3, node 5.
    public int getAllState(ControllerState controller1, Vector3 node3Vector, Vector3 node5Vector ) {
        // Uses fixed arguments: input handle 1, then device 0 rank 0 for nodes 3 and 5. Results 1,
        // 0 and 1 give (1*10+0)*10+1 = 101; each result reads back as its own digit only while it
        // lies in 0 to 9.
        int allRet = getInputState(1,controller1);
        allRet = allRet * 10 + getNodePosition(0, 0, 3, node3Vector);
        allRet = allRet * 10 + getNodePosition(0, 0, 5, node5Vector);
        return allRet;
    }

    public void saveBrightness(float brightness) {
        mBrightness = brightness;
    }

    public float getBrightness() {
        return mBrightness;
    }

    /**
     * Keeps value under key for as long as the process lives; a second put with the same key
     * replaces the first.
     */
    public void putData(String key,String value){
        clientData.put(key,value);
    }

    /**
     * Returns null for a key never stored in this process.
     */
    public String getData(String key){
        return clientData.get(key);
    }
}
