/*
 * Performs a JSON POST through Google HTTP Client for RoboSpice and returns the reply as a
 * five-element string array. loadDataFromNetwork gets the request from buildRequest and adds one
 * header for each non-empty credential, plus a token from RoboSpiceConsts.getApiToken. It then
 * executes the request and packs the body, URL, status code, an empty slot and the tag.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]> {
	private String baseUrl;
	private String postData;
	private String tag;
	private static final String TAG = "SampleSpiceRequest111";
	private String m_userId = "";
	private String m_userToken = "";
	private String m_apiVersion = "";
	private String m_appId = "";
	public RoboSpicePostRequest(String url, String postdata, String _tag,
			HttpUnsuccessfulResponseHandler _handler, String _m_userId,
			String _m_userToken, String _m_apiVersion, String _m_appId) {
		super(String[].class);
		baseUrl = url;
		postData = postdata;
		tag = _tag;
		Log.i(TAG, baseUrl);
		// postdata must not be null, because its length is logged here.
		Log.i(TAG, postData + " length -> " + postData.length());
		m_userId = _m_userId;
		m_userToken = _m_userToken;
		m_apiVersion = _m_apiVersion;
		m_appId = _m_appId;
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException {
		Ln.i("Call web service " + baseUrl);
		HttpRequest request = buildRequest(new GenericUrl(baseUrl));
		HttpHeaders headers = new HttpHeaders();
		// Each header is added only when its value is non-empty; the two token headers are logged
		// as *** instead of their values.
		if(!isEmpty(m_userId)) {
			headers.put("X-MEET-USER-ID", m_userId);
			Log.i("X-MEET-USER-ID", m_userId);
		}
		if(!isEmpty(m_userToken)) {
			headers.set("X-MEET-USER-TOKEN", m_userToken);
			Log.i("X-MEET-USER-TOKEN", "***");
		}
		if(!isEmpty(m_apiVersion)) {
			headers.set("X-MEET-API-VERSION", m_apiVersion);
			Log.i("X-MEET-API-VERSION", m_apiVersion);
		}
		if(!isEmpty(m_appId)) {
			headers.set("X-MEET-APP-ID", m_appId);
			Log.i("X-MEET-APP-ID", m_appId);
		}
		// getApiToken is passed the URL and the same credential values; the header is sent only
		// when it returns a non-empty string.
		String apiToken = RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
		if(!isEmpty(apiToken)) {
			headers.set("X-MEET-API-TOKEN", apiToken);
			Log.i("X-MEET-API-TOKEN", "***");
		}
		
		request.setHeaders(headers);

		// The body is read completely before disconnect releases the connection; the status code
		// is still available afterwards.
		HttpResponse response = request.execute();
		String resultString = response.parseAsString();
		response.disconnect();
		// Removes every U+FEFF byte order mark, so the body stored and handed to native code does
		// not start with one.
		resultString = resultString.replace("\ufeff", "");
		Log.i("Status Code", String.valueOf(response.getStatusCode()));
		String[] stringArray = new String[5];// content, URL, status code, empty, tag
		stringArray[0] = resultString;
		stringArray[1] = baseUrl;
		stringArray[2] = String.valueOf(response.getStatusCode());
		stringArray[3] = "" ;
		stringArray[4] = tag ;
		Log.i("stringArray", stringArray.toString());
		return stringArray;
	}
	/**
	 * Builds the request without headers. RoboSpiceGetRequest builds its GET here instead.
	 */
	protected HttpRequest buildRequest(GenericUrl url) throws IOException {
		// Posts postData as application/json; an IOException during execute is retried up to two
		// more times.
		HttpRequest request = getHttpRequestFactory().buildPostRequest(
				url,
				ByteArrayContent.fromString("application/json", postData));
		request.setRetryOnExecuteIOException(true);
		request.setNumberOfRetries(2);
		return request;
	}
	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
