/*
 * Sends one RoboSpice HTTP request per instance and passes its outcome to the native Cocos2d-x
 * layer. A constructor builds a GET or POST request, picks cache rules from the storage bits, and
 * hands the request to the shared RoboSpiceManager.spiceManager with a SampleRequestListener. A
 * network failure, a 304 reply or the fallback flag leads to getDataFromCache, whose
 * SampleCacheListener reports either the cached data or a failure. Every outcome is posted to the
 * GL thread together with curtime, m_address and m_tag, so the native side can tell calls apart.
 * The listeners and UnsuccessfulHandler are inner classes and read the outer instance's fields
 * directly.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.eldetia.jni.NativeHelper;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class RoboSpiceInstance {
	
	private String m_address;
	private String m_url;
	/**
	 * Set by storage bit 0x40 and cleared by getDataFromCache, so a failed cache read reports
	 * failure instead of reading the cache again.
	 */
	private boolean fallBackToCacheWhenFail = false;
	/**
	 * Cache key derived from the URL; execute, putInCache and getFromCache must all use the same
	 * key, or reads miss what writes stored.
	 */
	private String keyString;
	/**
	 * Millisecond clock cut to int at construction. RoboSpiceManager's start methods return it,
	 * and every native callback here passes it back as the request's identifier.
	 */
	public int curtime = (int) System.currentTimeMillis();
	private SpiceRequest m_request;
	private String m_tag = "";
	private int m_cacheTimeout;
	
	private static final String TAG = "RoboSpiceManager";
	
	private static void MLOG(String log) {
		Log.i(TAG, log);
	}

	/**
	 * Starts the POST at once on the static spiceManager, which RoboSpiceManager.getInstance must
	 * already have created.
	 */
	public RoboSpiceInstance(String url, String postData, String tag,
			String _m_userId, String _m_userToken, String _m_apiVersion,
			String _m_appId, String address) {
		m_url = url;
		m_tag = tag;
		m_address = address;
		UnsuccessfulHandler handler = new UnsuccessfulHandler(tag);
		RoboSpicePostRequest postRequest = new RoboSpicePostRequest(url, postData, tag, handler, _m_userId, _m_userToken, _m_apiVersion, _m_appId);
		// One retry for POST: RoboSpice counts the first attempt too. Any retry sits on top of the
		// two HTTP-level retries set in RoboSpicePostRequest.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(2, 0, 0));
		m_request = postRequest;
		MLOG("RoboSpice PostRequest address = " + m_address);
		RoboSpiceManager.spiceManager.execute(
				m_request,
                new SampleRequestListener(this));
		
	}

	/**
	 * storage is a bit set: 0x40 enables falling back to the cache on failure, and bits 1, 4 and 8
	 * choose how the cache is read, as traced below.
	 */
	public RoboSpiceInstance(String url, boolean needCache, int storage,
			String tag, String _m_userId, String _m_userToken,
			String _m_apiVersion, String _m_appId, int cacheTimeout, String address) {
		m_url = url;
		m_tag = tag;
		keyString = url.replace("/", "|");
		m_cacheTimeout = cacheTimeout;
		m_address = address;
		MLOG("RoboSpice GetRequest address = " + m_address);
		UnsuccessfulHandler handler = new UnsuccessfulHandler(tag);
		RoboSpiceGetRequest getRequest = new RoboSpiceGetRequest(url, tag, handler, _m_userId, _m_userToken, _m_apiVersion, _m_appId);
		// No RoboSpice-level retries for GET.
		getRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		m_request = getRequest;
		// 该方法根据缓存策略，服务器的协商结果，错误的级别高低，确定实际上是否使用缓存数据
		if ((storage & 0x40) != 0) {
			MLOG("请求失败时读取缓存数据，缓存数据存在时请求不会失败。通常和其他缓存方式配合使用");
			fallBackToCacheWhenFail = true;
		}
		// Bit 1, or needCache false, overrides bits 4 and 8, and with neither 4 nor 8 set the cache
		// is not read either. The cache counts as always expired here, and the result is still
		// written to the cache on success.
		if ((storage & 1) != 0 || !needCache || (storage & (4 | 8)) == 0) {
			MLOG("不读取缓存");
			RoboSpiceManager.spiceManager.execute(
					m_request,
	                keyString, DurationInMillis.ALWAYS_EXPIRED, new SampleRequestListener(this));
		} else {
			// Bits 4 and 8 lead to identical calls; when both are set, the bit-4 branch runs.
			if ((storage & 4) != 0) {
				MLOG("只当缓存数据过期时访问服务器是否存在更新数据（GET）");
				long timeout = DurationInMillis.ALWAYS_EXPIRED;
				// m_cacheTimeout is in seconds: 300 gives 300000 ms, so an entry younger than that
				// is returned without a network call. Zero or less keeps ALWAYS_EXPIRED, so the
				// server is always asked.
				if (m_cacheTimeout > 0) {
					timeout = m_cacheTimeout * 1000;
				}
				RoboSpiceManager.spiceManager.execute(
						m_request, 
						keyString, timeout, new SampleRequestListener(this));
			} else if ((storage & 8) != 0) {
				MLOG("始终访问服务器是否存在更新数据（GET）");
				long timeout = DurationInMillis.ALWAYS_EXPIRED;
				if (m_cacheTimeout > 0) {
					timeout = m_cacheTimeout * 1000;
				}
				RoboSpiceManager.spiceManager.execute(
						m_request, 
						keyString, timeout, new SampleRequestListener(this));
			}
		}
	}

	public void cancel() {
		if (m_request != null) {
			m_request.cancel();
		}
	}
	
	/**
	 * ALWAYS_RETURNED returns a stored entry whatever its age. The flag is cleared first, so if
	 * this read fails the failure goes to native code rather than calling this method again.
	 */
	public void getDataFromCache(String keyString) {
		MLOG("getDataFromCache -> " + keyString);
		
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, keyString,
				DurationInMillis.ALWAYS_RETURNED, new SampleCacheListener(this));
	}
	
	/**
	 * Handles the result of a cache read started by getDataFromCache.
	 */
	private class SampleCacheListener implements RequestListener<String[]>{
    	RoboSpiceInstance request = null;
    	
    	public SampleCacheListener (RoboSpiceInstance instance) {
    		request = instance;
		}
    	
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			Log.i(TAG, "Request Failed");
			// getDataFromCache cleared the flag before this read, so this takes the else branch.
			if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);
			} else {
				// 还是无法获取数据
				Log.i("RoboSpice", "curtime = " + curtime + " url = " + m_url + " m_address = " + m_address +" tagString = " + m_tag);
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestFailed(request.curtime, m_url, m_address,m_tag);
					}
				});
			}
		}

		@Override
		public void onRequestSuccess(final String[] result) {
			// A null result is reported to native code as a failure, the same as a failed read.
			if (result != null) {
				for (int i = 0 ; i < result.length ; i++) {
					Log.i(TAG, "Cache Request Success -> " + result[i]);
				}
				// Assumes the cached array has at least two elements, since result[1] is read
				// later on the GL thread.
				MLOG("keyString = " + keyString + ", data = " + result[0]);
				// Stores the entry again under the same key.
				RoboSpiceManager.spiceManager.putInCache(keyString, result);
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestSuccess(request.curtime, result[0], result[1], m_address,m_tag);
					}
				});
			}  else {
				Log.i("RoboSpice", "curtime = " + curtime + " url = " + m_url + " m_address = " + m_address +" tagString = " + m_tag);
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestFailed(request.curtime, m_url, m_address,m_tag);
					}
				});
			}
		}
	}
	
	
	/**
	 * Handles the network result; a 304 reply or the fallback flag turns a failure into a cache
	 * read.
	 */
	private class SampleRequestListener implements RequestListener<String[]> {
    	RoboSpiceInstance request = null;
    	
    	public SampleRequestListener (RoboSpiceInstance instance) {
    		request = instance;
		}
    	
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        	spiceException.printStackTrace();
            Log.i(TAG, "Request Failed");
            Log.i(TAG, "Exception Printed");
            if (spiceException != null && spiceException.getCause() != null) {
            	Log.i(TAG, "Exception -> " + spiceException.getCause().toString());
            	// The status is found by matching the cause's text; a Google HTTP Client
            	// HttpResponseException includes the status code and message, e.g. "304 Not
            	// Modified".
            	if (spiceException.getCause().toString().contains("304 Not Modified")) {
            		// 读取缓存吧
            		getDataFromCache(keyString);
            		return;
            	}
            }
            // Reached for any other failure, or when the exception has no cause.
            if (fallBackToCacheWhenFail) {
            	getDataFromCache(keyString);
            } else {
            	// 还是无法获取数据
            	Log.i("RoboSpice", "curtime = " + curtime + " url = " + m_url + " m_address = " + m_address +" tagString = " + m_tag);
            	Cocos2dxHelper.runOnGLThread(new Runnable() {
    				@Override
    				public void run() {
    					NativeHelper.getInstance().onRequestFailed(request.curtime, m_url, m_address,m_tag);
    				}
    			});
            }
        }

        @Override
        public void onRequestSuccess(final String[] result) {
            // Indexes 0 to 2 are read, so the result must have at least three elements;
            // RoboSpicePostRequest returns five.
            Log.i(TAG, "Request Success -> " + result[0]);
            Log.i(TAG, "Request Success -> " + result[1]);
            Log.i(TAG, "Request Success -> " + result[2]);
            Log.i(TAG, "Request Success -> " + m_address);
            Log.i(TAG, "Request Success -> " + m_tag);
            Log.i(TAG, "request.curtime -> " + request.curtime);
            MLOG("keyString = " + keyString + ", data = " + result[0]);
            //save to cache
            RoboSpiceManager.spiceManager.putInCache(keyString, result);
            // Native code gets the body (index 0) and the request URL (index 1), and it runs on
            // the Cocos2d-x GL thread rather than the listener's thread.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					NativeHelper.getInstance().onRequestSuccess(request.curtime, result[0], result[1], m_address, m_tag);
				}
			});
        }
    }

	/**
	 * Reacts to an unsuccessful HTTP response by reading the cache or by reporting failure with
	 * the failing request's own URL.
	 */
	private class UnsuccessfulHandler implements HttpUnsuccessfulResponseHandler {
		public String tagString = "";
		public UnsuccessfulHandler(String tag) {
			tagString = tag;
		}
		@Override
		public boolean handleResponse(final HttpRequest request, HttpResponse response,
				boolean supportsRetry) throws IOException {
			Log.i(TAG, "handleResponse");
			Log.i(TAG, request.getUrl().toString());
			if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);
			} else {
				Log.i("RoboSpice", "curtime = " + curtime + " url = " + request.getUrl().toString() + " m_address = " + m_address +" tagString = " + tagString);
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestFailed(curtime, request.getUrl().toString(), m_address,tagString);
					}
				});
			}
			// Returning false tells Google HTTP Client that the handler did not resolve the
			// response, so no retry is made on its account.
			return false;
		}
	}

	
}
