/*
 * Records and reports, for operators only, whether onboarding is finished, using the existence of
 * one marker file as the whole state. The constructor fixes the file path once, the GET endpoint
 * reports whether that file exists, and the POST endpoint creates it. A second completion does
 * nothing because the file is only written while it is absent.
 */
package com.brarorex.barista.web.onboarding;

import com.google.common.io.Files;
import com.brarorex.barista.configuration.settings.ApplicationSettings;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path ="/api/onboarding", produces = "application/json")
public class OnboardingController {

    private final File file;

    @Autowired
    public OnboardingController(ApplicationSettings applicationSettings) {
        // The path is resolved only here, so each instance always checks the same file.
        file = new File(applicationSettings.getOnboardingLocation(), "onboarding.txt");
    }

    @PreAuthorize("hasRole('OPERATOR')")
    @GetMapping
    public ResponseEntity checkCompleted() {
        return ResponseEntity.ok(file.exists());
    }

    @PreAuthorize("hasRole('OPERATOR')")
    @PostMapping
    public ResponseEntity complete() {
        try {
            if (!file.exists()) {
                // Parent directories must exist before the write, or it would fail with an
                // IOException.
                Files.createParentDirs(file);
                Files.write("onboarding complete".getBytes(), file);
            }
            return ResponseEntity.ok().build();
        } catch(IOException e) {
            // A failure creating directories or writing the file gives an empty 500.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
