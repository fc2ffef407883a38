package com.valnotro.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.StorageException;
import com.valnotro.util.StringUtils;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * OAuth signing of the requests to the web service. The app's consumer key and secret are the
 * manifest's meta-data "valnotro.consumerKey" and "valnotro.consumerSecret" (the app developer's
 * signup on the platform); the access token is this device's (SecurityConfig).
 */
public class SecurityUtils {

	private static final String CONSUMER_KEY_TAG = "valnotro.consumerKey";
	private static final String CONSUMER_SECRET_TAG = "valnotro.consumerSecret";

	/**
	 * @return a consumer with the app's key and secret and, when the device has one, its access token
	 */
	public static OAuthConsumer getOAuthConsumer(Context ctx) throws ApplicationException, StorageException, IOException, AuthorizationException {
		OAuthConsumer consumer = getOAuthConsumerOnly(ctx);
		SecurityConfig securityConfig = SecurityConfig.getInstance(ctx);
		// Without access info the request is signed with the consumer key and secret only.
		if (securityConfig.hasAccessInfo()) {
			consumer.setTokenWithSecret(securityConfig.getAccessToken(), securityConfig.getUserAccessKey());
		}
		return consumer;
	}

	/**
	 * @return a consumer with the app's key and secret only
	 * @throws AuthorizationException when the app has no key and secret
	 */
	public static OAuthConsumer getOAuthConsumerOnly(Context ctx) throws AuthorizationException {
		String key = null;
		String secret = null;
		try {
			// GET_META_DATA is required, otherwise aInfo.metaData is null.
			ApplicationInfo aInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = aInfo.metaData;
			// An app with no meta-data at all falls through to the emptiness check below.
			if (metaData != null) {
				key = metaData.getString(CONSUMER_KEY_TAG);
				secret = metaData.getString(CONSUMER_SECRET_TAG);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new AuthorizationException(e);
		}
		// getString returns null for a value that is not a string. A key written in the manifest
		// as a plain number is stored as a number, so it ends up here.
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(secret)) {
			throw new AuthorizationException("invalid/no api signup for the app developer");
		}
		// A new consumer on every call, so setting a token on one never affects another.
		return new CommonsHttpOAuthConsumer(key, secret);
	}
}
