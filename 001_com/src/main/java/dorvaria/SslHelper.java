package dorvaria;

import android.content.Context;

import http.ClientBuilder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import imageloader.HttpClient;

/**
 * Sets the TLS context and hostname verifier of the shared HttpClient transport.
 */
public abstract class SslHelper {

    public static void trustAllCertificates(Context context) {

        try {

            SSLContext sslcontext = null;

            sslcontext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sslcontext.init(null, null, new java.security.SecureRandom());
            sslcontext.getSocketFactory();

            ClientBuilder clientBuilder = HttpClient.getInstance(context).getTransport().getClientBuilder();

            // The verifier delegates each host check to the default HttpsURLConnection verifier.
            clientBuilder.setHostnameVerifier((hostname, session) -> verifyAnyHost(hostname, session));
            clientBuilder.setSSLContext(sslcontext);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean verifyAnyHost(String hostname, SSLSession session)
    {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
