/*
 * Resolves the Papercut secret once, when the bean is constructed, and hands it out through
 * getSecret. Under the production profile the configured value is a path to a properties file
 * whose "secret" key holds the value. Under any other profile the configured value is used as is.
 * A file that cannot be read is logged, not thrown, so the bean still starts, holding a null
 * secret.
 */
package com.brarorex.barista.integration;

import com.brarorex.barista.configuration.settings.ApplicationSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PapercutSecretProvider {

    private static final Logger log = LoggerFactory.getLogger(PapercutSecretProvider.class);

    private final String secret;

    @Autowired
    public PapercutSecretProvider(Environment environment, ApplicationSettings applicationSettings) {
        String location = applicationSettings.getPapercut().getSecret();
        // True when "production" is among the active profiles.
        if (environment.acceptsProfiles("production")) {
            secret = readSecretFromFile(location);
            // hasText is false for null, empty or whitespace-only strings, so this one check
            // covers a missing file, an unreadable file and a file without the key.
            if (!StringUtils.hasText(secret)) {
                log.error("Papercut secret is missing or empty.");
            }
        } else {
            // outside production the configured value is the secret itself
            log.info("Non production mode. Using configured value as Papercut secret.");
            secret = location;
        }
    }

    public String getSecret() {
        return secret;
    }

    private String readSecretFromFile(String location) {
        try {
            FileSystemResource resource = new FileSystemResource(location);
            Properties properties = new Properties();
            // try-with-resources closes the stream even when load throws.
            try (InputStream in = resource.getInputStream()) {
                properties.load(in);
            }
            // getProperty returns null when the file has no "secret" key.
            return properties.getProperty("secret");
        } catch (FileNotFoundException e) {
            log.error("Papercut secret file not found: '{}'.", location);
        } catch (IOException e) {
            log.error("Unable to read Papercut secret from: '{}'.", location);
        }
        return null;
    }
}
