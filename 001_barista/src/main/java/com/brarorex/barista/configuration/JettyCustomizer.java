/*
 * In the production profile, adds an HTTPS connector to the embedded Jetty server, but only when
 * the configured keystore resolves to an existing file on disk. customize reads the HTTPS
 * settings, and keyStorePath turns the keystore resource into an absolute path or an empty result.
 * configureSslContextFactory builds and starts the SSL context right away, so a bad keystore stops
 * startup. addHttpsConnector then registers a callback that builds the connector once Jetty
 * creates its Server. A missing or unresolvable keystore only logs a message and leaves the server
 * without HTTPS.
 */
package com.brarorex.barista.configuration;

import com.brarorex.barista.configuration.settings.ApplicationSettings;
import com.brarorex.barista.configuration.settings.HttpsSettings;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jetty.servlet.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.server.servlet.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Profile("production")
@Component
public class JettyCustomizer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
    private static final Logger log = LoggerFactory.getLogger(JettyCustomizer.class);

    private final ApplicationSettings applicationSettings;

    @Autowired
    public JettyCustomizer(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }

    @Override
    public void customize(ConfigurableServletWebServerFactory server) {
        HttpsSettings https = applicationSettings.getHttps();
        // An empty result means there is no usable file on disk; then only the log message in the
        // else branch runs and no connector is added.
        Optional<String> keyStorePath = keyStorePath(https.getKeystore());
        if (keyStorePath.isPresent()) {
            final SslContextFactory.Server sslContextFactory = configureSslContextFactory(
                    keyStorePath.get(),
                    https.getKeystorePassword(),
                    https.getKeystoreType(),
                    https.getKeyAlias()
            );
            addHttpsConnector(server, sslContextFactory, https.getPort());
            log.info("Successfully configured HTTPS connector on port {}.", https.getPort());
        } else {
            log.info("Keystore {} is not present. HTTPS connector is off.", https.getKeystore().getDescription());
        }
    }

    /**
     * Resource.getFile throws IOException for resources that are not plain files, such as a
     * keystore packed inside a jar; that case is treated like a missing file instead of failing
     * startup.
     */
    private Optional<String> keyStorePath(Resource keyStore) {
        try {
            File keyStoreFile = keyStore.getFile();
            return keyStoreFile.exists() ? Optional.of(keyStoreFile.getAbsolutePath()) : Optional.empty();
        } catch (IOException e) {
            log.warn("Cannot resolve keystore file location: {}", keyStore.getDescription());
            return Optional.empty();
        }
    }

    private void addHttpsConnector(ConfigurableServletWebServerFactory server,
                                   SslContextFactory.Server sslContextFactory,
                                   int port
    ) {
        // The cast requires the factory to be Jetty's; any other
        // ConfigurableServletWebServerFactory would raise ClassCastException here.
        JettyServletWebServerFactory jetty = (JettyServletWebServerFactory) server;
        // The lambda does not run now but when the factory creates the Jetty Server, so the HTTPS
        // connector is added next to the connectors the factory has already set up rather than
        // replacing them.
        jetty.addServerCustomizers(jettyCustomizer -> {
            final Connector connector = createSslConnector(sslContextFactory, jettyCustomizer, port);
            jettyCustomizer.addConnector(connector);
        });
    }

    private SslContextFactory.Server configureSslContextFactory(
            String keyStorePath,
            String keyStorePassword,
            String keyStoreType,
            String keyAlias
    ) {
        final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(keyStorePath);
        sslContextFactory.setKeyStoreType(keyStoreType);
        sslContextFactory.setKeyStorePassword(keyStorePassword);
        sslContextFactory.setCertAlias(keyAlias);
        try {
            // Starting the factory loads the keystore at once, so a wrong path, type or password
            // surfaces here during customize and aborts startup with IllegalStateException,
            // instead of failing at the first TLS handshake.
            sslContextFactory.start();
            return sslContextFactory;
        } catch (Exception e) {
            log.error("Failed to configure HTTPS connector (corrupted keystore or incorrect password).", e);
            throw new IllegalStateException("Failed to configure HTTPS connector.");
        }
    }

    private Connector createSslConnector(
            SslContextFactory.Server sslContextFactory,
            Server server,
            int port
    ) {
        // SecureRequestCustomizer marks requests on this connector as secure and exposes the TLS
        // details, so request.isSecure() and the scheme report HTTPS.
        final HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        // Connection factories form a chain in order: the SSL factory decrypts first and hands the
        // plain bytes to the factory named by "http/1.1", which is the HttpConnectionFactory that
        // follows.
        final ServerConnector connector = new ServerConnector(
                server,
                new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(https)
        );
        connector.setPort(port);
        return connector;
    }
}
