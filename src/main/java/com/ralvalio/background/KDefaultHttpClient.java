/*
 * Creates Apache DefaultHttpClient instances whose connect timeout and read timeout share one
 * value, so a request fails after that many milliseconds at either stage. The no-argument
 * constructor and the no-argument factory both forward to their int overloads. The https factory
 * builds the client first and then adds the scheme to that client's own registry.
 */
package com.ralvalio.background;

import com.ralvalio.util.Constants;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * DefaultHttpClient with connection and socket timeouts, Constants.CONNECTION_TIME_OUT unless
 * given.
 */
public class KDefaultHttpClient extends DefaultHttpClient {

	public KDefaultHttpClient() {
		this(Constants.CONNECTION_TIME_OUT);
	}

	public KDefaultHttpClient(int timeoutInMs) {
		super();
		HttpParams params = getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutInMs);
		HttpConnectionParams.setSoTimeout(params, timeoutInMs);
	}

	public static KDefaultHttpClient createHttpsClient() {
		return createHttpsClient(Constants.CONNECTION_TIME_OUT);
	}

	/**
	 * Also serves https URLs, through the platform's SSL socket factory on port 443.
	 */
	public static KDefaultHttpClient createHttpsClient(int timeoutInMs) {
		KDefaultHttpClient client = new KDefaultHttpClient(timeoutInMs);
		// The scheme is registered only on this client's connection manager, so a client made
		// through the constructors alone gets no https entry from this class.
		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return client;
	}
}
