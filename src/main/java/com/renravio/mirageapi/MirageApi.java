/*
 * Static facade that forwards each call to the MirageClient singleton, which talks to a bound
 * MirageService over Binder. init must run first: it stores the activity in ContextProvider and
 * requests the binding. Until the connection arrives, calls fall back to MirageClient's default
 * results or do nothing. Calling setListener before init lets the caller learn when the service
 * connects. The putService and getService methods store typed values as strings under a key and
 * parse them back.
 */
package com.renravio.mirageapi;

import android.app.Activity;

import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;
import com.renravio.mirageapi.utils.Logger;

public class MirageApi{
    private static final String TAG = "MirageApi";


    /**
     * Returns 1 when a bind request was accepted and 0 when both bind attempts failed. The
     * service's own init result arrives later, through MirageListener.onServiceConnected. The
     * activity is stored before binding because the connection callback only initialises the
     * service while that activity is still reachable.
     */
    public static int init(Activity context, int deviceVersion,int launchMode) {
        Logger.i(TAG,"init " + deviceVersion + " " + launchMode);
        ContextProvider.setActivity(context);
        if(MirageClient.instance.init(context,deviceVersion, launchMode)){
            return 1;
        }else{
            Logger.e(TAG,"Bind Service Fail");
            return 0;
        }
    }

    public static void setListener(MirageListener listener){
        MirageClient.instance.setListener(listener);
    }

    /**
     * Returns the service's exit result, or 0 if no service is bound. Afterwards, calls return
     * defaults until init binds again.
     */
    public static int exit(){
        return MirageClient.instance.exit();
    }

    public static void onResume(){
        MirageClient.instance.onResume();
    }

    public static void onPause(){
        MirageClient.instance.onPause();
    }

    public static int getInputDeviceHandle(String deviceName){
        return MirageClient.instance.getInputDeviceHandle(deviceName);
    }

    public static void setTrackerPose(int which,float height, float depth, float pitch) {
        MirageClient.instance.setTrackerPose(which,height, depth, pitch);
    }

    /**
     * Overloaded on the output type: a ControllerState goes to the service's controller query and
     * a TrackerState (next method) to its tracker query. The service fills output and returns a
     * status, which is 0 when unbound.
     */
    public static int getInputState(int which,ControllerState output){
        return MirageClient.instance.getInputState(which,output);
    }

    public static int getInputState(int which,TrackerState output) {
        return MirageClient.instance.getInputState(which,output);
    }

    public static int sendMessage(int which,int Msg, int wParam, int lParam) {
        return MirageClient.instance.sendMessage(which,Msg, wParam, lParam);
    }

    public static int sendRecenterMessage(int which,float wParam, int lParam) {
        return MirageClient.instance.sendRecenterMessage(which,wParam,lParam);
    }

    public static int updateInputState(int which) {
        return MirageClient.instance.updateInputState(which);
    }

    public static boolean getBool(int which,int fieldID, boolean defaultValue) {
        return MirageClient.instance.getBool(which,fieldID,defaultValue);
    }

    public static void setBool(int which,int fieldID, boolean value){
        MirageClient.instance.setBool(which,fieldID, value);
    }

    public static int getInt(int which,int fieldID, int defaultValue){
        return MirageClient.instance.getInt(which,fieldID, defaultValue);
    }

    public static void setInt(int which,int fieldID, int value){
        MirageClient.instance.setInt(which,fieldID, value);
    }

    public static float getFloat(int which,int fieldID, float defaultValue){
        return MirageClient.instance.getFloat(which,fieldID, defaultValue);
    }

    public static void setFloat(int which,int fieldID, float value){
        MirageClient.instance.setFloat(which,fieldID, value);
    }

    public static String getString(int which,int fieldID, String defaultValue){
        return MirageClient.instance.getString(which,fieldID, defaultValue);
    }

    public static void setString(int which,int fieldID, String value){
        MirageClient.instance.setString(which,fieldID, value);
    }

    public static int getNodePosition(int which,int history,int node,Vector3 output){
        return MirageClient.instance.getNodePosition(which,history,node,output);
    }

    /**
     * Fills a controller state and two node positions in a single service call.
     */
    public static int getAllState(ControllerState controller1,Vector3 node3Vector,Vector3 node5Vector) {
        return MirageClient.instance.getAllState(controller1, node3Vector, node5Vector);
    }

    public static int getControllerCount() {
        return MirageClient.instance.getControllerCount();
    }

    public static void setControllerCount(int count) {
        MirageClient.instance.setControllerCount(count);
    }

    public static void setControllerPairingMode(boolean start) {
        MirageClient.instance.setControllerPairingMode(start);
    }

    public static void logToFile(){
        MirageClient.instance.logToFile();
    }


    public static void saveBrightness(float brightness) {
        MirageClient.instance.saveBrightness(brightness);
    }
    public static float getBrightness(){
        return MirageClient.instance.getBrightness();
    }


    /**
     * Reports whether the bound service belongs to another package; it is false when no activity
     * is held.
     */
    private static boolean isClient() {
        return MirageClient.instance.isClient();
    }

    /**
     * Values travel as strings: true, 5 or 1.5 are stored as their String.valueOf text and parsed
     * back by the matching getter.
     */
    public static void putServiceBool (String key, boolean value) {
        MirageClient.instance.putData(key, String.valueOf(value));
    }

    /**
     * Boolean.valueOf does not throw on text, so any stored value other than true, in any case,
     * reads as false.
     */
    public static boolean getServiceBool (String key, boolean defaultValue) {
        try {
            return Boolean.valueOf(MirageClient.instance.getData(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void putServiceInt (String key, int value) {
        MirageClient.instance.putData(key, String.valueOf(value));
    }

    /**
     * A stored value that is not an integer, such as 1.5, makes Integer.valueOf throw, and the
     * method then returns defaultValue.
     */
    public static int getServiceInt (String key, int defaultValue) {
        try {
            return Integer.valueOf(MirageClient.instance.getData(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void putServiceFloat (String key, float value) {
        MirageClient.instance.putData(key, String.valueOf(value));
    }

    /**
     * Text that cannot be parsed makes Float.valueOf throw, so defaultValue is returned.
     */
    public static float getServiceFloat (String key, float defaultValue) {
        try {
            return Float.valueOf(MirageClient.instance.getData(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void putServiceString (String key, String value) {
        MirageClient.instance.putData(key, value);
    }

    /**
     * Returns the stored text as is, with no parsing and no default value.
     */
    public static String getServiceString (String key) {
        return MirageClient.instance.getData(key);
    }
}
