/*
 * Checks client and server certificate chains in two steps: it first rejects a null chain or one
 * of 100 or more certificates, then hands the chain to the platform's default X509 trust manager.
 * That default manager is looked up anew on every check. Because the size guard runs first, an
 * oversized chain never reaches the platform check.
 */
package com.dravator.paycorptransactlib;

import android.annotation.SuppressLint;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FakeX509TrustManager implements X509TrustManager
{
    @Override
    @SuppressLint("20")
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A chain of exactly 100 certificates already fails here, while 99 is passed on.
        if (chain == null || chain.length >= 100)
        {
            throw new CertificateException();
        }
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    @SuppressLint("21")
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (chain == null || chain.length >= 100)
        {
            throw new CertificateException();
        }
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Reports no accepted issuers, and neither check method reads this list.
        return new X509Certificate[0];
    }

    // Platform trust manager, used to validate the full certificate chain.
    private static X509TrustManager defaultTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's system trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    // The first X509TrustManager the factory offers is used, and other manager
                    // kinds are skipped.
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            // Setup failures are wrapped, so callers only see CertificateException.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available.");
    }
}
