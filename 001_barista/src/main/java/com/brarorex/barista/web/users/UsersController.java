/*
 * Serves an operator-only JSON search for users by keyword. Short or missing keywords are rejected
 * at once. Otherwise the keyword and limit go to PapercutService in a UsersRequest, and the
 * returned users are turned into a linked collection through the assembler.
 */
package com.brarorex.barista.web.users;

import com.brarorex.barista.integration.PapercutService;
import com.brarorex.barista.integration.PapercutUser;
import com.brarorex.barista.integration.UsersRequest;
import com.brarorex.barista.integration.UsersResponse;
import com.brarorex.barista.web.GrumpyResponse;
import com.brarorex.barista.web.GrumpyResponseKt;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/users")
@PreAuthorize("hasRole('OPERATOR')")
public class UsersController {

    private final PapercutService papercutService;
    private final PapercutUserResourceAssembler papercutUserResourceAssembler;

    @Autowired
    public UsersController(PapercutService papercutService, PapercutUserResourceAssembler papercutUserResourceAssembler) {
        this.papercutService = papercutService;
        this.papercutUserResourceAssembler = papercutUserResourceAssembler;
    }

    @GetMapping(produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> users(@RequestParam(required = false) String keyword, @RequestParam(defaultValue = "5") int limit) {
        // Both a missing keyword and one under three characters give a 400 with a message, and the
        // service is not called. For example, "ab" is rejected and "abc" passes.
        if (keyword == null || keyword.length() < 3) {
             final GrumpyResponse response = GrumpyResponseKt.grumpyResponse("mandatory keyword parameter must contain at least 3 characters");
             return ResponseEntity.badRequest().body(response);
        } else {
            // The limit defaults to 5 and is passed on exactly as received.
            final UsersRequest request = new UsersRequest(keyword, limit);
            final UsersResponse response = papercutService.users(request);

            final List<PapercutUser> users = response.getUsers();

            // toCollectionModel applies toModel to each user, so every entry carries its own self
            // link. An empty list yields an empty collection with status 200.
            return ResponseEntity.ok(papercutUserResourceAssembler.toCollectionModel(users));
        }
    }
}
