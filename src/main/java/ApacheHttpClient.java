/*
 * Sends a multipart POST to a configurable URL a set number of times through a pooled Apache
 * HttpClient and logs a running tally of successes and failures. Settings are read once from
 * system properties into static fields. post builds the socket-factory registry, connection pool,
 * keep-alive strategy, client, request and context, then calls doPost in a loop; doPost executes
 * the shared request and releases each response. The same request and context are reused on every
 * attempt, and the client is closed when the loop ends or is interrupted.
 */
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient {
    private static final Log log = LogFactory.getLog(ApacheHttpClient.class);
    /**
     * Read once when the class loads: url falls back to an HTTPS host, auth stays null if unset,
     * sleep is seconds between attempts, loops is the attempt count and keepAliveDuration is
     * seconds; a non-numeric value makes class initialization fail.
     */
    private static final String url = System.getProperty("url", "https://service-http");
    private static final String auth = System.getProperty("auth");
    private static final int sleep = Integer.parseInt(System.getProperty("sleep", "5"));
    private static final int loops = Integer.parseInt(System.getProperty("loops", "10"));
    private static final int keepAliveDuration = Integer.parseInt(System.getProperty("keepAliveDuration", "15"));

    /**
     * Form fields as "name=value" strings, each added to the multipart body as a text part; the
     * array is empty, so the body carries no parts.
     */
    private String[] data = new String[]{};

    public static void main(String[] args) throws Exception {
        ApacheHttpClient client = new ApacheHttpClient();
        client.post();

    }

    /**
     * Uses the JVM's default SSL context and the javax.net.ssl system properties for HTTPS
     * sockets.
     */
    private SSLConnectionSocketFactory getSystemSSLSocketFactory()
        throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        return SSLConnectionSocketFactory.getSystemSocketFactory();
    }

    public void post() throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, URISyntaxException {

        // Maps each URI scheme to a socket factory so the pool can open both HTTPS and plain HTTP
        // connections.
        Registry<ConnectionSocketFactory> socketFactoryRegistry =
            RegistryBuilder.<ConnectionSocketFactory> create().register("https", getSystemSSLSocketFactory())
                .register("http", PlainConnectionSocketFactory.INSTANCE).build();

        // Null factories and resolvers fall back to the library defaults, and a non-positive
        // time-to-live leaves pooled connections with no fixed expiry.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry, null, null, null, -1,
            TimeUnit.SECONDS);

        ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Ignores any Keep-Alive header and always returns the configured seconds as
                // milliseconds, e.g. the default 15 gives 15000 ms of idle reuse.
                return keepAliveDuration * 1000;
            }
        };

        CloseableHttpClient httpclient = HttpClients.custom()
            .setConnectionManager(cm)
            .setKeepAliveStrategy(keepAliveStrategy)
            .useSystemProperties()
            .build();

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        // Each entry is split on '=' and only the first two pieces are used, so an entry needs an
        // '=' with text after it.
        for (String pair : data) {
            String d[] = pair.split("=");
            entity.addTextBody(d[0], d[1]);
        }

        // A 5000 ms read timeout, applied per request through the context rather than on the
        // client.
        RequestConfig requestConfig = RequestConfig.custom()
            .setSocketTimeout((int) Duration.ofSeconds(5).toMillis())
            .build();
        HttpClientContext context = HttpClientContext.create();
        context.setRequestConfig(requestConfig);

        HttpUriRequest httpPost = RequestBuilder.post()
            .setUri(new URI(url))
            .addHeader("Authorization", auth)
            .setEntity(entity.build())
            .build();

        // Counters span all attempts, so the logged percentage is cumulative.
        int success = 0;
        int failures = 0;
        try {
            for (int i = 0; i < loops; i++) {
                try {
                    doPost(httpclient, httpPost, context);
                    success++;
                } catch (Exception e) {
                    failures++;
                    log.error("Error doing POST", e);
                } finally {
                    // Runs after every attempt, so the divisor is at least 1; integer division
                    // truncates, e.g. 2 successes and 1 failure log 33%.
                    log.info(String.format("Success: %d, failures: %d, %d%%", success, failures,
                        failures * 100 / (success + failures)));
                    // Inside finally, so the pause also follows a failed attempt.
                    Thread.sleep(sleep * 1000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted sleep abandons the remaining attempts; the interrupt is only logged.
            log.error(e);
        } finally {
            // Closing the client also shuts down the pool it was built with.
            httpclient.close();
        }
    }

    private void doPost(CloseableHttpClient httpclient, HttpUriRequest httpPost, HttpClientContext context) throws IOException {
        log.info("executing request " + httpPost.getRequestLine());
        // Passing the shared context applies the socket timeout and keeps connection state between
        // attempts.
        CloseableHttpResponse response = httpclient.execute(httpPost, context);
        try {
            log.info(response.getStatusLine());
            HttpEntity responseEntity = response.getEntity();
            // Reading the body to its end lets the connection go back to the pool for reuse
            // instead of being discarded.
            EntityUtils.consume(responseEntity);
        } finally {
            response.close();
        }
    }
}
