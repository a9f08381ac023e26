package com.zalrebex.zangi.core.audio;

import android.util.Base64;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * requestService against a local HTTPS server: the service URLs are passed in, so only the TLS
 * trust (a self-signed certificate for 127.0.0.1) is set for the test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpServiceClientTest {
    private static final TypeReference<ServiceResult<String>> STRING_RESULT = new TypeReference<ServiceResult<String>>() {
    };

    private HttpsServer server;
    private SSLSocketFactory defaultFactory;
    private String url;
    private volatile String request;
    private volatile int status;
    private volatile String reply;

    @Before
    public void setUp() throws Exception {
        StartApp.installNativeLibrary();
        RuntimeEnvironment.getApplication();
        WispEngine.getInstance();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/local-https.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/appServices/v2/test", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/appServices/v2/test";
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
        WispEngine.getInstance().getConfigurationService().clear();
    }

    @Test
    public void postsFormWithCredentialsAndParsesResult() {
        WispEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37499000001", true);
        WispEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
        status = 200;
        reply = "{\"status\":\"OK\",\"message\":\"done\",\"body\":\"42\",\"extra\":1}";

        ServiceResult<String> result = HttpServiceClient.getInstance().requestService(url,
                Collections.singletonMap("number", "+374 99"), STRING_RESULT, false);

        String auth = "Basic " + Base64.encodeToString("wc37499000001:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("POST application/x-www-form-urlencoded " + auth + " number=%2B374+99&", request);
        assertTrue(result.isOk());
        assertEquals("42", result.getBody());
    }

    @Test
    public void errorStatusGivesNull() {
        status = 500;
        reply = "{\"status\":\"OK\",\"body\":\"42\"}";

        assertNull(HttpServiceClient.getInstance().requestService(url,
                Collections.singletonMap("number", "1"), STRING_RESULT, false));
        assertTrue(request.endsWith(" number=1&"));
    }
}
