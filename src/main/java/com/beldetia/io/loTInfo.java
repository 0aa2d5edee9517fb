/*
 * Singleton holding an INI-style record of accessory info in IoTInfo.txt under the Beldetia folder
 * on external storage. The first getInstance loads that file if it exists, otherwise it seeds four
 * empty accessory keys. setInfo writes one item and saves the whole file each time.
 */
package com.beldetia.io;

import android.os.Environment;

import com.beldetia.os.LogCatHelper;

import java.util.ArrayList;

public class loTInfo {
	/**
	 * Field initializers run before this body, so mConfig and cfgPath are already set here.
	 */
	public loTInfo() {

		if(FileUtility.exists(cfgPath)) {

			mConfig.load(cfgPath);

		}else {

			ArrayList<String> itemValues = new ArrayList<String>();

			itemValues.add("Accessory_com.beldetia.xdevice_Camera=");

			itemValues.add("Accessory_com.beldetia.xdevice_Dongle=");

			itemValues.add("Accessory_com.beldetia.xdevice_Controller0=");

			itemValues.add("Accessory_com.beldetia.xdevice_Controller1=");

			// Seeded keys stay in memory only until the first setInfo saves the file.
			mConfig.fromStringLines(itemValues);
		}

	}


	protected IniFile mConfig=new IniFile();
	protected String cfgPath=  Environment.getExternalStorageDirectory().getPath()+"/Beldetia/IoTInfo.txt";


	public static final String Dongle_INFO = "Accessory_com.beldetia.xdevice_Dongle";
	public static final String Camera_INFO = "Accessory_com.beldetia.xdevice_Camera";
	public static final String Controller0_INFO = "Accessory_com.beldetia.xdevice_Controller0";
	public static final String Controller1_INFO = "Accessory_com.beldetia.xdevice_Controller1";



	 protected  static loTInfo instance=null;

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public synchronized static loTInfo getInstance() {
		if(instance==null){
			instance=new loTInfo();
		}
		return instance;
	}



	public  void setInfo(String name, String info) {
		LogCatHelper.LOGV("loTInfo","setInfo:"+name+", "+info);
		// Items go in the unnamed section, and every call rewrites the file at cfgPath.
		mConfig.setItem("", name, info);
		mConfig.save(cfgPath);
	}
}
