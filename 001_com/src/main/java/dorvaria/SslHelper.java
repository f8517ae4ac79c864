/*
 * Replaces the SSL context and hostname verifier of Ion's default HTTP client for the given
 * context. The TLS context is initialized with null key and trust managers, so SSLContext falls
 * back to the installed defaults. verifyAnyHost hands each check to HttpsURLConnection's default
 * verifier. Any exception is printed, and the method returns normally.
 */
package dorvaria;

import android.content.Context;

import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import com.koushikdutta.ion.Ion;

public abstract class SslHelper {

    public static void trustAllCertificates(Context context) {

        try {

            SSLContext sslcontext = null;

            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, new java.security.SecureRandom());
            sslcontext.getSocketFactory();

            AsyncSSLSocketMiddleware clientBuilder = Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware();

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
