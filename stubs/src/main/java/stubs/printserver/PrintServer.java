/*
 * Stand-in for the print-management server, for runs and tests. It serves the internal API that
 * the app's print-management client calls (ten paths under /api/internal) from data.json beside this
 * class: users, account-selection options, shared accounts, charges that debit the balances in
 * memory, print-room registrations, SMTP settings pointing at a local SMTP server, and server info.
 * Its licence answer always refuses. Every path but server-info needs the header
 * "Authorization: <secret>" (401 otherwise).
 *
 * Settings (argument, else system property, else default):
 *   --port 9192            -Dprintserver.port
 *   --secret barista-dev-secret   -Dprintserver.secret
 *   --smtp-port 3025       -Dprintserver.smtp-port
 */
package stubs.printserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintServer {

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static final Pattern USER = Pattern.compile("/api/internal/users/(\\d+)");
    private static final Pattern OPTIONS = Pattern.compile("/api/internal/users/(\\d+)/account-selection-options");
    private static final Pattern SHARED = Pattern.compile("/api/internal/users/(\\d+)/shared-accounts");
    private static final Pattern PIN = Pattern.compile("/api/internal/users/(\\d+)/shared-accounts/([^/]+)");

    private final JsonNode data;
    private final String secret;
    private final int smtpPort;
    private final ArrayNode printRooms = JSON.createArrayNode();
    private long lastTransactionId = 0;

    PrintServer(JsonNode data, String secret, int smtpPort) {
        this.data = data;
        this.secret = secret;
        this.smtpPort = smtpPort;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(setting(options, "port", "9192"));
        String secret = setting(options, "secret", "barista-dev-secret");
        int smtpPort = Integer.parseInt(setting(options, "smtp-port", "3025"));
        JsonNode data;
        // data.json is read once, and every later lookup and debit works on that in-memory tree.
        // Balances therefore return to the file's values on each restart, and nothing is written
        // back.
        try (InputStream in = PrintServer.class.getResourceAsStream("data.json")) {
            data = JSON.readTree(in);
        }
        PrintServer printServer = new PrintServer(data, secret, smtpPort);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/internal/", printServer::handle);
        server.start();
        System.out.println("Print-management stand-in listening on port " + port);
    }

    private static String setting(Map<String, String> options, String name, String defaultValue) {
        return options.getOrDefault(name, System.getProperty("printserver." + name, defaultValue));
    }

    /**
     * Because handle is synchronized, requests run one at a time, so the balances, the printRooms
     * list and lastTransactionId are never changed by two requests at once.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.equals("/api/internal/server-info")) {
                send(exchange, 200, data.get("serverInfo"));
                return;
            }
            if (!secret.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, null);
                return;
            }
            Matcher m;
            if (method.equals("GET") && path.equals("/api/internal/license")) {
                send(exchange, 200, refusedLicense());
            } else if (method.equals("GET") && path.equals("/api/internal/email-notifications-settings")) {
                send(exchange, 200, emailSettings());
            } else if (method.equals("GET") && path.equals("/api/internal/users")) {
                send(exchange, 200, users(query.getOrDefault("search-term", ""), limit(query.get("results"), 5)));
            } else if (method.equals("POST") && path.equals("/api/internal/account-charges")) {
                charge(exchange, JSON.readTree(exchange.getRequestBody()));
            } else if (method.equals("POST") && path.equals("/api/internal/jarrah/print-rooms")) {
                JsonNode rooms = JSON.readTree(exchange.getRequestBody()).path("printRoomList");
                rooms.forEach(printRooms::add);
                System.out.println("Print rooms registered: " + rooms);
                send(exchange, 200, null);
            } else if (method.equals("GET") && (m = USER.matcher(path)).matches()) {
                JsonNode user = user(m.group(1));
                send(exchange, user == null ? 404 : 200, user == null ? null : userDetails(user));
            } else if (method.equals("GET") && (m = OPTIONS.matcher(path)).matches()) {
                JsonNode user = user(m.group(1));
                send(exchange, user == null ? 404 : 200, user == null ? null : selectionOptions(user));
            } else if (method.equals("GET") && (m = SHARED.matcher(path)).matches()) {
                JsonNode user = user(m.group(1));
                // The user id is only checked for existence. The list returned is the same for
                // every user and leaves out any account that has a pin, which is reachable only
                // through the PIN path.
                send(exchange, user == null ? 404 : 200, user == null ? null
                        : sharedAccounts(query.getOrDefault("search-term", ""), limit(query.get("limit"), 10)));
            } else if (method.equals("GET") && (m = PIN.matcher(path)).matches()) {
                JsonNode account = user(m.group(1)) == null ? null : sharedAccountByPin(m.group(2));
                send(exchange, account == null ? 404 : 200, account == null ? null : sharedAccount(account));
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    /** The stand-in is never licensed: no extras, whatever is asked. */
    private static ObjectNode refusedLicense() {
        ObjectNode license = JSON.createObjectNode()
                .put("licensed", false)
                .put("status", "INVALID")
                .put("trialLicense", false)
                .put("unrestrictedExtras", false)
                .put("expiryDate", "1970-01-01T00:00:00Z");
        license.putObject("extras")
                .put("extraJobTicketingRooms", 0)
                .put("extraJobTicketingFabLabs", 0)
                .put("extraJobTicketingMiniRooms", 0);
        return license;
    }

    private ObjectNode emailSettings() {
        // This is a fixed answer pointing at localhost on smtpPort with no encryption or
        // credentials; only the sender address comes from data.json.
        return JSON.createObjectNode()
                .put("host", "localhost")
                .put("port", smtpPort)
                .put("encryption", "NONE")
                .putNull("username")
                .putNull("password")
                .put("email", data.get("emailFrom").asText())
                .put("smtpMechanism", "basic")
                .putNull("oAuthCredential");
    }

    private ArrayNode users(String keyword, int limit) {
        ArrayNode users = JSON.createArrayNode();
        String k = keyword.toLowerCase();
        for (JsonNode user : data.get("users")) {
            if (users.size() < limit && (user.get("username").asText().toLowerCase().contains(k)
                    || user.get("fullName").asText().toLowerCase().contains(k)
                    || user.get("email").asText().toLowerCase().contains(k))) {
                users.addObject()
                        .put("id", user.get("id").asLong())
                        .put("username", user.get("username").asText())
                        .put("fullName", user.get("fullName").asText())
                        .put("email", user.get("email").asText());
            }
        }
        return users;
    }

    private ObjectNode userDetails(JsonNode user) {
        ObjectNode details = JSON.createObjectNode()
                .put("id", user.get("id").asLong())
                .put("username", user.get("username").asText())
                .put("fullName", user.get("fullName").asText())
                .put("email", user.get("email").asText())
                .put("jobTicketingAdministrator", user.get("administrator").asBoolean())
                .put("jobTicketingOperator", user.get("operator").asBoolean())
                .put("jobTicketingCustomer", true);
        details.set("organizationInfo", data.get("organizationInfo"));
        return details;
    }

    private ObjectNode selectionOptions(JsonNode user) {
        JsonNode o = user.get("options");
        ObjectNode personal = user.get("personalAccountId").isNull() ? null : JSON.createObjectNode()
                .put("type", "PERSONAL").put("id", user.get("personalAccountId").asLong()).putNull("name");
        ObjectNode response = JSON.createObjectNode();
        if (o.get("preselectPersonal").asBoolean()) {
            response.set("preselectedAccount", personal);
            response.putNull("selectionOptions");
        } else {
            response.putNull("preselectedAccount");
            ObjectNode options = response.putObject("selectionOptions")
                    .put("sharedAccountSelectionAllowed", o.get("shared").asBoolean())
                    .put("personalAccountAllowed", o.get("personal").asBoolean())
                    .put("sharedAccountPinAllowed", o.get("pin").asBoolean());
            options.set("personalAccount", personal);
            options.putNull("defaultSharedAccount");
        }
        return response;
    }

    private ArrayNode sharedAccounts(String searchTerm, int limit) {
        ArrayNode accounts = JSON.createArrayNode();
        for (JsonNode account : data.get("sharedAccounts")) {
            if (accounts.size() < limit && account.get("pin").isNull()
                    && account.get("name").asText().toLowerCase().contains(searchTerm.toLowerCase())) {
                accounts.add(sharedAccount(account));
            }
        }
        return accounts;
    }

    private JsonNode sharedAccountByPin(String pin) {
        for (JsonNode account : data.get("sharedAccounts")) {
            if (pin.equals(account.get("pin").asText(null))) {
                return account;
            }
        }
        return null;
    }

    private static ObjectNode sharedAccount(JsonNode account) {
        return JSON.createObjectNode()
                .put("type", "SHARED")
                .put("id", account.get("id").asLong())
                .put("name", account.get("name").asText())
                .put("description", account.path("description").asText(null));
    }

    /**
     * Debits the user's balance, or the shared account's when accountId names one. Refusals are
     * answered 400 with {"errors":[{"code","message"}]}.
     */
    private void charge(HttpExchange exchange, JsonNode request) throws IOException {
        // Example: with a balance of 10.00 and an amount of 2.50, the balance becomes 7.50 and
        // transactionId counts up from 1. An accountId equal to the user's personalAccountId, or
        // one that is not a number, debits the user's own balance.
        JsonNode user = user(request.path("userId").asText());
        BigDecimal amount = request.path("amount").decimalValue();
        ObjectNode holder = (ObjectNode) user;
        JsonNode accountId = request.path("accountId");
        // Any shared account in data.json can be debited by any known user. Only an id that
        // matches no shared account gets CANT_ACCESS_SHARED_ACCOUNT.
        if (user != null && accountId.isNumber() && accountId.asLong() != user.get("personalAccountId").asLong()) {
            holder = null;
            for (JsonNode account : data.get("sharedAccounts")) {
                if (account.get("id").asLong() == accountId.asLong()) {
                    holder = (ObjectNode) account;
                }
            }
            if (holder == null) {
                refuse(exchange, "CANT_ACCESS_SHARED_ACCOUNT", "User cannot access shared account " + accountId);
                return;
            }
        }
        if (user == null) {
            refuse(exchange, "USER_NOT_FOUND", "No user with id " + request.path("userId"));
        } else if (holder.get("balance").decimalValue().compareTo(amount) < 0) {
            refuse(exchange, "NOT_ENOUGH_CREDIT", "Not enough credit");
        } else {
            holder.put("balance", holder.get("balance").decimalValue().subtract(amount));
            System.out.println("Charged " + amount + " to " + holder.get("id") + ": " + request.path("comment").asText());
            send(exchange, 200, JSON.createObjectNode()
                    .put("completed", true)
                    .put("transactionId", ++lastTransactionId)
                    .putNull("error"));
        }
    }

    private static void refuse(HttpExchange exchange, String code, String message) throws IOException {
        ObjectNode errors = JSON.createObjectNode();
        errors.putArray("errors").addObject().put("code", code).put("message", message);
        send(exchange, 400, errors);
    }

    private JsonNode user(String id) {
        for (JsonNode user : data.get("users")) {
            if (user.get("id").asText().equals(id)) {
                return user;
            }
        }
        return null;
    }

    private static int limit(String value, int defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
