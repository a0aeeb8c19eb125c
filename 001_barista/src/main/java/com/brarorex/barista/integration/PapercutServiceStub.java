/*
 * Dev-profile REST controller under /api/internal that stands in for the Papercut service,
 * answering from the dev user directory and from fixed data. Charge requests get a canned outcome
 * chosen by exact amount. Account-selection requests get a canned shape chosen by username.
 * Shared-account lookups either generate a numbered list or match one of three fixed pins. Each
 * endpoint that takes a user id looks it up first and answers 404 when no dev user has that id.
 */
package com.brarorex.barista.integration;

import com.google.common.collect.Lists;
import com.brarorex.barista.integration.domain.AccountSelectionOptions;
import com.brarorex.barista.integration.domain.EmailSettings;
import com.brarorex.barista.integration.domain.LicenseExtrasRaw;
import com.brarorex.barista.integration.domain.LicenseRaw;
import com.brarorex.barista.integration.domain.PapercutError;
import com.brarorex.barista.integration.domain.PapercutErrors;
import com.brarorex.barista.integration.domain.PersonalAccount;
import com.brarorex.barista.integration.domain.SharedAccount;
import com.brarorex.barista.security.DevUserDirectory;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is registered only while the dev profile is active, so these endpoints do not exist
 * under any other profile.
 */
@Profile({"dev"})
@RestController
@RequestMapping("/api/internal")
public class PapercutServiceStub {

    private final DevUserDirectory userRepository;

    @Autowired
    public PapercutServiceStub(DevUserDirectory userRepository) {
        this.userRepository = userRepository;
    }

    @GetMapping("/license")
    public LicenseRaw license() {
        // The instant is recomputed on each call, so it is always thirty days after the moment of
        // the request.
        return new LicenseRaw(true, "VALID", false, false,
                Instant.now().plus(30, ChronoUnit.DAYS),
                new LicenseExtrasRaw(3, 3, 3));
    }

    @GetMapping("/server-info")
    public ServerInfoResponse serverInfo() {
        // The same fixed version numbers and labels are returned on every call, so any version
        // check run against the stub always sees these values.
        ServerInfoResponse.Version version = new ServerInfoResponse.Version(18, 0, 0, 0, "dev");
        return new ServerInfoResponse(version, "app", "*DEV*", "*DEV*", true);
    }

    @GetMapping("/users")
    public List<DevUserDirectory.DevUser> users(
            @RequestParam(name = "search-term") String searchTerm,
            @RequestParam(defaultValue = "5") long results) {
        return userRepository.find(searchTerm, results);
    }

    @GetMapping("/users/{id}")
    public ResponseEntity userDetails(@PathVariable long id) {
        final Optional<DevUserDirectory.DevUser> user = userRepository.find(id);

        if (user.isPresent()) {
            // The first email in the user's list is used, or null when the list is empty.
            String email = user.get().getEmails().stream().findFirst().orElse(null);
            // The same isAdmin value is passed to all three boolean arguments, so a dev user gets
            // either all three set or none.
            UserDetailsResponse response = new UserDetailsResponse(
                    user.get().getId(),
                    user.get().getUsername(),
                    user.get().getFullName(),
                    email,
                    user.get().isAdmin(),
                    user.get().isAdmin(),
                    user.get().isAdmin(),
                    new OrganizationInfo("*DEV*", "Dev Mode PC Stub")
            );
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping(value = "/account-charges", produces = "application/json")
    public ResponseEntity pay(@RequestBody PapercutChargeRequest request) {
        // Amounts are matched with BigDecimal.equals, which includes scale. An amount of 400
        // returns 400 Bad Request with a one-error list, but 400.00 matches no branch and falls
        // through to success.
        if (request.getAmount().equals(BigDecimal.valueOf(400))) {
            PapercutErrors errors = new PapercutErrors(Collections.singletonList(new PapercutError("FAIL", "Transaction failed")));
            return ResponseEntity.badRequest().body(errors);
        }
        // Amounts 2000 and 2001 both return HTTP 200 with completed false and no transaction id,
        // and differ only in the error code.
        if (request.getAmount().equals(BigDecimal.valueOf(2000))) {
            PapercutChargeResponse response = new PapercutChargeResponse(false, null, new PapercutError("NOT_ENOUGH_CREDIT", "Not enough credit"));
            return ResponseEntity.ok(response);
        }
        if (request.getAmount().equals(BigDecimal.valueOf(2001))) {
            PapercutChargeResponse response = new PapercutChargeResponse(false, null, new PapercutError("SOME_UNMAPPED_REASON", "Failed for some other reason"));
            return ResponseEntity.ok(response);
        }
        if (request.getAmount().equals(BigDecimal.valueOf(2002))) {
            // Amount 2002 returns 400 with two errors. The second error is filler behind the
            // first.
            PapercutErrors response = new PapercutErrors(Lists.newArrayList(
                    new PapercutError("CANT_ACCESS_SHARED_ACCOUNT", "user cannot access shared account"),
                    new PapercutError("DOES_NOT_MATTER", "only first error is returned, so whatever...")));

            return ResponseEntity.badRequest().body(response);
        }
        // Amount 500 throws, so the caller gets Spring's default server-error handling instead of
        // a shaped JSON body.
        if (request.getAmount().equals(BigDecimal.valueOf(500))) {
            throw new IllegalArgumentException();
        }
        // Any other amount succeeds with the fixed transaction id 1234.
        PapercutChargeResponse response = new PapercutChargeResponse(true, 1234L, null);
        return ResponseEntity.ok(response);
    }

    @GetMapping("/users/{id}/account-selection-options")
    public ResponseEntity accountSelectionOptions(@PathVariable long id) {
        final Optional<DevUserDirectory.DevUser> user = userRepository.find(id);
        AccountSelectionOptionsResponse response;
        if (user.isPresent()) {
            // Each known dev username maps to one fixed shape. A user found by id but with any
            // other username gets 404, the same as an unknown id.
            switch (user.get().getUsername()) {
                case "sheldon":
                    // no pre-selected account
                    PersonalAccount personalAccount = new PersonalAccount(2002, null);
                    AccountSelectionOptions selectionOptions = new AccountSelectionOptions(true, true, true, personalAccount, null);
                    response = new AccountSelectionOptionsResponse(null, selectionOptions);
                    break;
                case "helen":
                    // no pre-selected account
                    personalAccount = new PersonalAccount(2002, null);
                    // Differs from the sheldon case only in the third flag.
                    selectionOptions = new AccountSelectionOptions(true, true, false, personalAccount, null);
                    response = new AccountSelectionOptionsResponse(null, selectionOptions);
                    break;
                case "operator":
                    // no pre-selected account
                    personalAccount = new PersonalAccount(2001, null);
                    // Differs from the sheldon case in the first flag and in the personal account
                    // id.
                    selectionOptions = new AccountSelectionOptions(false, true, true, personalAccount, null);
                    response = new AccountSelectionOptionsResponse(null, selectionOptions);
                    break;
                case "leonard":
                    // no pre-selected account, no personal account
                    selectionOptions = new AccountSelectionOptions(true, false, true, null, null);
                    response = new AccountSelectionOptionsResponse(null, selectionOptions);
                    break;
                case "howard":
                    // no pre-selected account, no personal account
                    selectionOptions = new AccountSelectionOptions(true, false, false, null, null);
                    response = new AccountSelectionOptionsResponse(null, selectionOptions);
                    break;
                case "student":
                    // pre-selected personal account, no selection options
                    personalAccount = new PersonalAccount(2003, null);
                    // Only a preselected account is sent and the options are null, which is the
                    // other response shape callers must handle.
                    response = new AccountSelectionOptionsResponse(personalAccount, null);
                    break;
                default:
                    return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @GetMapping("/users/{id}/shared-accounts")
    public ResponseEntity sharedAccounts(@PathVariable long id, @RequestParam(name = "search-term", required = false) String searchTerm, @RequestParam(required = false) Integer limit) {
        final Optional<DevUserDirectory.DevUser> user = userRepository.find(id);
        if (user.isPresent()) {
            // Builds 200 accounts on every call, with ids 3001 to 3200 and zero-padded names. For
            // example, i=7 gives id 3007 named SHARED/DEP0007.
            List<SharedAccount> sharedAccounts = IntStream.rangeClosed(1, 200)
                    .boxed()
                    .map(i -> new SharedAccount(3000 + i, String.format("SHARED/DEP%04d", i), null))
                    .filter(a -> searchTerm == null || searchTerm.isEmpty() || a.getName().toLowerCase().contains(searchTerm.toLowerCase()))
                    .limit(limit == null ? 10 : limit)
                    .collect(Collectors.toList());
            return ResponseEntity.ok(sharedAccounts);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @GetMapping("/users/{id}/shared-accounts/{pin}")
    public ResponseEntity sharedAccount(@PathVariable long id, @PathVariable String pin) {
        final Optional<DevUserDirectory.DevUser> user = userRepository.find(id);
        if (user.isPresent()) {
            SharedAccount sharedAccount;
            // Only the three fixed pins resolve. Any other pin gives 404 even for an existing
            // user.
            switch (pin) {
                case "1111":
                    sharedAccount = new SharedAccount(4001, "PIN/1111", null);
                    break;
                case "2222":
                    sharedAccount = new SharedAccount(4002, "PIN/2222", null);
                    break;
                case "3333":
                    sharedAccount = new SharedAccount(4003, "PIN/3333", null);
                    break;
                default:
                    return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(sharedAccount);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @GetMapping("/email-notifications-settings")
    public ResponseEntity emailSettings() {
        // Returns the same fixed settings on every call, with encryption set to NONE.
        EmailSettings settings = new EmailSettings("localhost", 6666, EmailSettings.Encryption.NONE, null, null, "noreply@test.blah");
        return ResponseEntity.ok(settings);
    }
}
