/*
 * Builds SSL contexts whose trust manager accepts every certificate chain, and can install such a
 * context as the process-wide default for HttpsURLConnection, together with a host name verifier
 * that accepts any name. getPromiscuousSSLContext hands a context to the caller and throws on
 * failure. setupSSLTrust changes JVM-wide state and only logs on failure.
 */
package com.belbeno.eso.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility that is intended to manage SSL context and
 * trust managers.
 */
public final class SSLUtil
{

	/** Don't use this constructor - class is static */
	private SSLUtil()
    {
		super();
	}

	/**
	 * Return a promiscuous SSLContext
	 * (which is intended for passing to a 3rd party SSL connectivity API like Apache's HTTP tools) 
	 * @return a promiscuous SSL context
	 */
	public static SSLContext getPromiscuousSSLContext()
    {
		SSLContext sslContext;
		try
        {
			sslContext = SSLContext.getInstance("SSL");
			// Null key managers and a null random make the installed security providers supply
			// their defaults.
			sslContext.init(null, getPromiscuousTrustManagers(), null);
		}
        catch (Exception e)
        {
			throw new RuntimeException("Problem setting up SSL in ESO", e);
		}
		return sslContext;
	}

	/**
	 * Setup SSL so that we appear to trust all hosts
	 * (by reconfiguring Java's default connection methods)
	 */
	public static void setupSSLTrust()
    {
		try
        {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, getPromiscuousTrustManagers(), null);
			// These defaults apply to every HttpsURLConnection created afterwards anywhere in the
			// JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(getPromiscuousHostNameVerifier());
		}
        catch (Exception e)
        {
			// Failures are logged, not thrown; if building the context fails, neither default is
			// changed.
			LOGGER.error("Problem setting up SSL in ESO", e);
		}
	}

	/**
	 * Returns TrustManager[] that accepts all SSL (https) hosts and certificates.
	 * @return the promiscuous TrustManager[]
	 */
	private static TrustManager[] getPromiscuousTrustManagers() {
		return new TrustManager[]
				{
						new X509TrustManager()
						{
							public X509Certificate[] getAcceptedIssuers()
							{
								return null;
							}

							public void checkClientTrusted(X509Certificate[] certs, String authType)
							{
								/* Do nothing */
							}

							// Returning without throwing is what makes any server certificate
							// chain pass.
							public void checkServerTrusted(X509Certificate[] certs, String authType)
							{
								/* Do nothing */
							}
						}
				};
	}

	/**
	 * Returns a hostname verifier that accepts all SSL (https) hosts.
	 * @return the promiscuous HostnameVerifier
	 */
	private static HostnameVerifier getPromiscuousHostNameVerifier()
	{
		return new HostnameVerifier()
		{
			public boolean verify(String hostName, SSLSession sslSession)
			{
				// Always true, so any host name matches any session.
				return true;
			}
		};
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SSLUtil.class);
}
