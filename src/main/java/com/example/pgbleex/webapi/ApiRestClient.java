/*
 * Builds the Retrofit WebService used for the app's API calls. Each getWebService call creates a
 * new OkHttp client with TLS through the platform's default trust manager, a hostname verifier
 * that accepts only some hosts, one-hour timeouts, logging and Chuck interceptors, and
 * HeaderInterceptor, which adds an appInstanceCode header to every request. Responses are
 * converted with a lenient Gson, then with the scalars converter.
 */
package com.example.pgbleex.webapi;

import android.os.Handler;
import android.os.Looper;

import com.example.pgbleex.application.GlobalState;
import com.example.pgbleex.util.MyApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.readystatesoftware.chuck.ChuckInterceptor;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiRestClient {

    /**
     * Any failure while setting up TLS is wrapped in a RuntimeException, so getWebService throws
     * unchecked.
     */
    private OkHttpClient getOkHttpClient() {
        try {
            // Use the platform's default trust mgr to validate cert chains
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first X509TrustManager found is the one used.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            // Install the default trust mgr
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());

            // creat an SSL socket factory with out trust mgr
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // The logger drops every message, so the BODY level set below produces no output
            // anywhere.
            final HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                }
            };
            final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(logger);
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            final ChuckInterceptor chuckinterceptor = new ChuckInterceptor(GlobalState.getAppContext());
            // Chuck still records calls for in-app viewing; only its notification is turned off.
            chuckinterceptor.showNotification(false);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The same trust manager that the SSL context holds is passed here, as OkHttp takes it
            // alongside the socket factory.
            builder.sslSocketFactory(sslSocketFactory, defaultTrustManager);
            final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Only host names containing either of two fixed substrings go on to the platform's
            // default check; every other host fails verification, so HTTPS calls to it fail.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if( (hostname.contains("irx") )||(hostname.contains("crashlytics")  ))
                        return defaultHostnameVerifier.verify(hostname, session);
                    return false;
                }
            });
            // One hour each for connecting, reading and writing, so a stalled call may wait that
            // long before failing.
            builder.connectTimeout(1, TimeUnit.HOURS);
            builder.readTimeout(1, TimeUnit.HOURS);
            builder.writeTimeout(1, TimeUnit.HOURS);
            builder.addInterceptor(httpLoggingInterceptor);
            builder.addInterceptor(chuckinterceptor);

            // Application interceptors run in the order they were added, so the logging and Chuck
            // interceptors see each request before this header is added.
            builder.interceptors().add(new HeaderInterceptor());
            return builder.build();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * baseUrl must end in "/" or Retrofit throws IllegalArgumentException; the relative paths in
     * URLS resolve against it. Converters are tried in the order they were added.
     */
    public WebService getWebService(String baseUrl)
    {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(getOkHttpClient())
                // Callbacks of enqueued calls run on the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(WebService.class);
    }

    /**
     * Reads the code from preferences on every request, so a changed value applies to the next
     * call; addHeader appends, so an existing appInstanceCode header stays alongside the new one.
     */
    class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            String appInstanceCode = MyApp.AppPreferences.getAppInstanceCode(GlobalState.getAppContext());

            Request request = chain.request();
            Request.Builder builder = request.newBuilder()
                    .addHeader("appInstanceCode", appInstanceCode);

            request = builder.build();
            return chain.proceed(request);
        }
    }
}
