/*
 * X509 trust manager that delegates every certificate decision to the platform's default trust
 * manager and rethrows rejections unchecked. Static fields expose a ready array holding one
 * instance and a shared hostname verifier.
 */
package com.lanberio.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

/**
 * TrustManager that checks certificates against the platform's default trust store,
 * and a hostname verifier that accepts every host.
 */
final class TrustAllCertificates implements X509TrustManager {

	/**
	 * Creating this instance during class initialisation runs defaultTrustManager, so a lookup
	 * failure surfaces when the class is first loaded.
	 */
	static final TrustManager[] trustAllManagers = new TrustManager[]{new TrustAllCertificates()};
	static final AllowAllHostnameVerifier allowAllVerifier = new AllowAllHostnameVerifier();

	private final X509TrustManager platformTrustManager = defaultTrustManager();

	/**
	 * Passing a null KeyStore to init makes the factory use the platform's default certificates.
	 * The first X509TrustManager returned wins. Any security error, or none found, becomes an
	 * IllegalStateException.
	 */
	private static X509TrustManager defaultTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					return (X509TrustManager) manager;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return platformTrustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType)
	{
		try
		{
			platformTrustManager.checkClientTrusted(certs, authType);
		}
		catch (CertificateException e)
		{
			// A rejection is rethrown as IllegalArgumentException, so callers receive an unchecked
			// exception rather than a CertificateException.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType)
	{
		try
		{
			platformTrustManager.checkServerTrusted(certs, authType);
		}
		catch (CertificateException e)
		{
			// Same wrapping as for client checks: a rejected server chain surfaces as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
