/*
 * Builds an SSLContext that trusts exactly the certificate chain an https server presents, and
 * keeps it in a process-wide singleton. readCerts connects once with a probe context whose trust
 * manager records the chain instead of checking it. It then loads that chain into an empty
 * in-memory key store and builds the final context from it. getSslContext returns null until
 * readCerts has handled an https URL.
 */
package com.telsalix.search.security;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that an https server presents, for the clients made afterwards.
 */
public class CertManager {

	private static final CertManager INSTANCE = new CertManager();

	/**
	 * Each completed readCerts replaces this whole, and a non-https URL leaves it unchanged.
	 */
	private SSLContext sslContext;

	public static CertManager getInstance() { return INSTANCE; }

	public SSLContext getSslContext() { return sslContext; }

	/**
	 * For https, the chain the server shows in a handshake becomes the trust store.
	 */
	public void readCerts(URL url, String auth) throws IOException, GeneralSecurityException {
		if (!"https".equalsIgnoreCase(url.getProtocol())) { return; }
		// The one-element array lets the anonymous trust manager hand the chain back, since
		// captured locals must be effectively final.
		X509Certificate[][] chain = new X509Certificate[1][];
		SSLContext probe = SSLContext.getInstance("TLS");
		probe.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String type) { }
			public void checkServerTrusted(X509Certificate[] certs, String type) { chain[0] = certs; }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		try (SSLSocket socket = (SSLSocket) probe.getSocketFactory().createSocket(url.getHost(), port)) {
			socket.startHandshake();
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null input initialises an empty store before entries are added.
		store.load(null, null);
		for (int i = 0; i < chain[0].length; i++) {
			store.setCertificateEntry("elastic-" + i, chain[0][i]);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		sslContext = context;
	}
}
