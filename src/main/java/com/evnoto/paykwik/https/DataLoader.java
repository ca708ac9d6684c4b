/*
 * Sends a URL-encoded form POST over HTTPS and returns the raw response. The request runs on a
 * client whose https scheme uses a TLS context built on CustomX509TrustManager, with
 * browser-compatible host-name matching. The caller's name-value list is the request body. The
 * shared GCM id is appended to that list when the id is not empty. The response entity is left
 * unread, so the caller must consume it.
 */
package com.evnoto.paykwik.https;

import com.evnoto.paykwik.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataLoader {

	public HttpResponse secureLoadData(String url, List<NameValuePair> nameValuePair) throws ClientProtocolException, IOException,
            NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException, UnrecoverableKeyException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Key managers are passed as null, so the platform default applies; server certificates
        // are judged by the single trust manager given here.
        ctx.init(null, new TrustManager[]{new CustomX509TrustManager()}, new SecureRandom());

		HttpClient client = new DefaultHttpClient();

		SSLSocketFactory sslSocketFactory = new CustomSSLSocketFactory(ctx);
        // Browser-compatible matching lets one wildcard in a certificate name cover subdomains at
        // any depth.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		// Register the custom SSL socket factory for https on the default connection manager
		ClientConnectionManager clientConnectionManager = client.getConnectionManager();
		SchemeRegistry sr = clientConnectionManager.getSchemeRegistry();
		// Registering on the first client's manager replaces its https scheme. Port 443 is used
		// when a URL names no port.
		sr.register(new Scheme("https", sslSocketFactory, 443));
		// The second client shares the manager and params, so it inherits the custom https scheme;
		// the first client only supplies them.
		DefaultHttpClient sslClient = new DefaultHttpClient(clientConnectionManager, client.getParams());

        // This adds to the caller's own list, so calling twice with the same list sends gcm_id
        // twice.
        if(!Utils.GCM_ID.equals("")) {
            nameValuePair.add(new BasicNameValuePair("gcm_id",Utils.GCM_ID));
        }

		// UTF-8 is given here so non-ASCII values are percent-encoded as UTF-8 bytes, matching the
		// content type set next.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
		HttpPost httpPost = new HttpPost(new URI(url));
        httpPost.setHeader("Accept", "application/json");
		httpPost.setEntity(entity);

		// The entity is neither read nor closed here; the caller must consume it.
		return sslClient.execute(httpPost);
	}
}
