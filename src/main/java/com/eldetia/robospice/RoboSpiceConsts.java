package com.eldetia.robospice;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Values shared by the request classes.
 */
public class RoboSpiceConsts {

	/**
	 * The X-MEET-API-TOKEN value: the lowercase hex MD5 of URL, user, token, app and version joined
	 * in that order as UTF-8, or "" when there is no signed-in user to sign for.
	 */
	public static String getApiToken(String url, String userId, String userToken, String appId, String apiVersion) {
		if (RoboSpicePostRequest.isEmpty(userId) || RoboSpicePostRequest.isEmpty(userToken)) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(url + userId + userToken + appId + apiVersion).getBytes(Charset.forName("UTF-8")));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
