/*
 * Holds one SpiceManager backed by JacksonGoogleHttpClientSpiceService and starts requests on it.
 * RoboSpiceInstance reads the static spiceManager directly, so getInstance must run before any
 * request. Each start method builds a RoboSpiceInstance, which sends its request at once, and
 * returns that instance's curtime as the handle that native callbacks later carry.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;

import org.cocos2dx.cpp.AppActivity;

public class RoboSpiceManager {
	
    public static RoboSpiceManager roboSpiceManager = null;
    /**
     * Assigned in the constructor, so a further new RoboSpiceManager would replace the shared
     * SpiceManager.
     */
    public static SpiceManager spiceManager = null;
    private static final String TAG = "RoboSpiceManager";
    
    public RoboSpiceManager() {
    	spiceManager = new SpiceManager(JacksonGoogleHttpClientSpiceService.class);
	}
    
    
    public static RoboSpiceManager getInstance() {
    	if (roboSpiceManager == null) {
    		roboSpiceManager = new RoboSpiceManager();
    	}
    	// Checked on every call, so a stopped service is started again with the activity context.
    	if (!spiceManager.isStarted()) {
    		spiceManager.start(AppActivity.getContext());
		}
    	return roboSpiceManager;
    }
    
    private static void MLOG(String log) {
		Log.i(TAG, log);
	}
    
    public int startGetRequest(String url,  boolean needCache, int storage
    		, String tag, String _m_userId, String _m_userToken, String _m_apiVersion, String _m_appId, int time, String address) {
		MLOG("RoboSpice GetRequest address = " + address);
    	RoboSpiceInstance instance = new RoboSpiceInstance(url, needCache, storage, tag, _m_userId, _m_userToken, _m_apiVersion, _m_appId, time, address);
    	return instance.curtime;
    }
    
    /**
     * Same as the first overload with needCache fixed to true, so the storage bits alone choose
     * the cache behaviour.
     */
    public int startGetRequest(String url,  int storage, int cacheStoragePolicy,
    		String tag, String _m_userId, String _m_userToken, String _m_apiVersion, String _m_appId, int time, String address) {
		MLOG("RoboSpice GetRequest With CachePolicy address = " + address);
    	RoboSpiceInstance instance = new RoboSpiceInstance(url, true, storage, tag, _m_userId, _m_userToken, _m_apiVersion, _m_appId, time, address);
    	return instance.curtime;
    	
    }
    
    public int startPostRequest(String url,  String data, String tag,
    		String _m_userId, String _m_userToken, String _m_apiVersion, String _m_appId, String address) {
    	MLOG("startPostRequest");
    	RoboSpiceInstance instance = new RoboSpiceInstance(url, data, tag, _m_userId, _m_userToken, _m_apiVersion, _m_appId, address);
    	return instance.curtime;
    }
    

}
