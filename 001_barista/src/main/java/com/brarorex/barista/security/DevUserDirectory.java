/*
 * Keeps a fixed, in-memory list of six dev users and answers lookups over it by search term, by id
 * and by username. The list is immutable, so nothing is added or removed at run time.
 * DevAuthenticationProvider checks logins with findByUsername and passes a match's id on to
 * UserService.
 */
package com.brarorex.barista.security;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The users of the dev profile, served by the in-app print-management server stub. Ids, names and
 * e-mail addresses are those of the stand-in in stubs/. A dev user's password is the username.
 */
@Component
@Profile("dev")
public class DevUserDirectory {

    /**
     * Ids and usernames are distinct, so find(long) and findByUsername each return at most one
     * user.
     */
    private static final List<DevUser> USERS = List.of(
            new DevUser(1001, "sheldon", "Sheldon Cooper", "sheldon@localhost", true),
            new DevUser(1002, "helen", "Helen Smith", "helen@localhost", false),
            new DevUser(1003, "operator", "Print Room Operator", "operator@localhost", true),
            new DevUser(1004, "leonard", "Leonard Hofstadter", "leonard@localhost", false),
            new DevUser(1005, "howard", "Howard Wolowitz", "howard@localhost", false),
            new DevUser(1006, "student", "Sam Student", "student@localhost", false)
    );

    /**
     * Users whose username, full name or e-mail contains the search term, ignoring case.
     */
    public List<DevUser> find(String searchTerm, long results) {
        // Only the term and the full name are lowercased. Usernames and e-mails are compared as
        // stored, and all of them are lowercase here. An empty term matches everyone, so ("", 3)
        // gives the first three users in list order.
        String term = searchTerm.toLowerCase();
        // Results keep list order. A negative results count makes Stream.limit throw
        // IllegalArgumentException.
        return USERS.stream()
                .filter(u -> u.getUsername().contains(term) || u.getFullName().toLowerCase().contains(term)
                        || u.getEmails().stream().anyMatch(e -> e.contains(term)))
                .limit(results)
                .toList();
    }

    public Optional<DevUser> find(long id) {
        return USERS.stream().filter(u -> u.getId() == id).findFirst();
    }

    public Optional<DevUser> findByUsername(String username) {
        return USERS.stream().filter(u -> u.getUsername().equals(username)).findFirst();
    }

    public static class DevUser {
        private final long id;
        private final String username;
        private final String fullName;
        private final List<String> emails;
        private final boolean admin;

        /**
         * List.of holds exactly this one address and throws NullPointerException for a null one.
         */
        DevUser(long id, String username, String fullName, String email, boolean admin) {
            this.id = id;
            this.username = username;
            this.fullName = fullName;
            this.emails = List.of(email);
            this.admin = admin;
        }

        public long getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getFullName() {
            return fullName;
        }

        public List<String> getEmails() {
            return emails;
        }

        public boolean isAdmin() {
            return admin;
        }
    }
}
