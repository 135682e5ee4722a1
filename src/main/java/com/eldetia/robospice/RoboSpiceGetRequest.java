package com.eldetia.robospice;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;

/**
 * The GET twin of RoboSpicePostRequest: the same headers and result, with no body and no
 * HTTP-level retries. The handler it is handed runs for non-2xx responses.
 */
public class RoboSpiceGetRequest extends RoboSpicePostRequest {
	private HttpUnsuccessfulResponseHandler handler;

	public RoboSpiceGetRequest(String url, String _tag,
			HttpUnsuccessfulResponseHandler _handler, String _m_userId,
			String _m_userToken, String _m_apiVersion, String _m_appId) {
		super(url, "", _tag, _handler, _m_userId, _m_userToken, _m_apiVersion, _m_appId);
		handler = _handler;
	}

	@Override
	protected HttpRequest buildRequest(GenericUrl url) throws IOException {
		return getHttpRequestFactory().buildGetRequest(url).setUnsuccessfulResponseHandler(handler);
	}
}
