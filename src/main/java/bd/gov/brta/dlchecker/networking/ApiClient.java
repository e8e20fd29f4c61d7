/*
 * Builds one shared Retrofit instance on first use and returns that same instance afterwards. It
 * sets OkHttp timeouts, can install an SSL context built from a bundled certificate, and attaches
 * a Gson converter so that interfaces such as DLCApi get JSON mapped to the model classes.
 */
package bd.gov.brta.dlchecker.networking;

import bd.gov.brta.dlchecker.App;
import bd.gov.brta.dlchecker.utils.Constants;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mklimek.sslutilsandroid.SslUtils;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit client = null;

    public static Retrofit getClient(){

        // The client is built on the first call and cached in the static field, so later changes
        // to Constants or the system property take no effect while it stays cached.
        if (client == null){

            SSLContext sslContext;

            OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
            // Constants.TIMEOUT is read as whole seconds and applied to read, write and connect
            // alike.
            okClientBuilder.readTimeout(Constants.TIMEOUT.intValue(), TimeUnit.SECONDS);
            okClientBuilder.writeTimeout(Constants.TIMEOUT.intValue(), TimeUnit.SECONDS);
            okClientBuilder.connectTimeout(Constants.TIMEOUT.intValue(), TimeUnit.SECONDS);

            if (Constants.DEBUG_HTTPS){
                // Builds an SSL context from the certificate file named here, read through
                // App.getContext(), and uses its socket factory for the connections.
                sslContext = SslUtils.getSslContextForCertificateFile(App.getContext(),
                        "hsdlbd.brta.gov.bd.cer");
                okClientBuilder.sslSocketFactory(sslContext.getSocketFactory());
                okClientBuilder.hostnameVerifier(new HostnameVerifier(){

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }

            OkHttpClient okHttpClient = okClientBuilder.build();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            client = new Retrofit.Builder()
                            // The API's address is a setting: -Ddlchecker.api.url points the app elsewhere
                            .baseUrl(System.getProperty("dlchecker.api.url", "https://licence-api.example"))
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .client(okHttpClient)
                            .build();
        }
        return client;
    }
}
