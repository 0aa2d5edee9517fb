package com.renravio.mirageapi;

import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;

/** The MirageService binder; state and vector arguments are filled by the service. */
interface IMirageService {
    int init(int deviceVersion, int launchMode);
    int exit();
    void onPause();
    void onResume();
    int getInputDeviceHandle(String serialNumber);
    int getControllerState(int handle, out ControllerState s);
    int getTrackerState(int handle, out TrackerState s);
    void setTrackerPose(int dId, float height, float depth, float pitch);
    int sendMessage(int handle, int Msg, int wParam, int lParam);
    int sendRecenterMessage(int deviceHandle, float wParam, int lParam);
    int updateInputState(int handle);
    boolean getBool(int handle, int did, boolean defaultValue);
    void setBool(int handle, int did, boolean value);
    int getInt(int handle, int did, int defaultValue);
    void setInt(int handle, int did, int value);
    float getFloat(int handle, int did, float defaultValue);
    void setFloat(int handle, int did, float value);
    String getString(int handle, int did, String defaultValue);
    void setString(int handle, int did, String value);
    int getNodePosition(int dId, int nRank, int nNode, out Vector3 pos);
    int getControllerCount();
    void setControllerCount(int count);
    void setControllerPairingMode(boolean is_enabled);
    int getAllState(out ControllerState controller1, out Vector3 node3Vector, out Vector3 node5Vector);
    void saveBrightness(float brightness);
    float getBrightness();
    void putData(String key, String value);
    String getData(String key);
}
