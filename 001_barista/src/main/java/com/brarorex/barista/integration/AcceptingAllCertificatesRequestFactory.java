/*
 * Builds a Spring request factory backed by an Apache HttpClient 5 client. Its TLS layer accepts
 * any server certificate chain and skips hostname checks. The trust strategy feeds an SSLContext,
 * which is wrapped in a TLS strategy. That strategy is installed on a pooling connection manager
 * before the client is handed to Spring's HttpComponents adapter.
 */
package com.brarorex.barista.integration;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

class AcceptingAllCertificatesRequestFactory {

    static ClientHttpRequestFactory create() {
        try {
            // The lambda returns true for every chain and auth type, so the SSLContext built below
            // treats any certificate the server presents as trusted.
            TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;

            SSLContext sslContext = SSLContextBuilder.create()
                    .loadTrustMaterial(null, acceptingTrustStrategy)
                    .build();

            // The CLIENT policy leaves hostname checking to the client-side verifier given here,
            // and the no-op verifier accepts any name.
            final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext,
                    HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE);

            CloseableHttpClient httpClient = HttpClients.custom()
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .setTlsSocketStrategy(tlsStrategy).build())
                    .build();

            return new HttpComponentsClientHttpRequestFactory(httpClient);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }
}
