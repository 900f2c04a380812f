/*
 * Stand-in for IQ Server, which no registry serves: a small HTTP server on localhost for the IQ
 * client and the repository-sync plug-in of 001_telralix. Its version, users, organizations,
 * applications, licensed stages and features, proprietary settings, custom message and policy
 * data come from a data file (iq.json in the jar unless another is named); what requests change
 * is kept in memory.
 *
 * Evaluations are real: an uploaded scan's files (by SHA-1) and its modules' components are
 * matched against the policy data, the application's proprietary matches (from the scan's
 * properties) are left out, and the counts, alerts and report link are computed and kept, so that
 * the report link, the vulnerable signatures and a reachability analysis can be asked for later.
 *
 * Start: java -jar stubs/iq-server/target/iq-server-stub.jar <port> [data file]
 */
package stub.iq;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IqServer {

    private static final Gson GSON = new Gson();

    /** An answer other than success: its status and message. */
    static final class Failure extends Exception {
        final int status;

        Failure(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }

    /** A policy violation found in an evaluation: the policy data entry and the component's hash. */
    static final class Violation {
        JsonObject entry;
        String hash;
    }

    /** A submitted evaluation; its violations change when a reachability analysis is imported. */
    static final class Evaluation {
        String id;
        String application;
        volatile String status = "PENDING";
        volatile String errorMessage;
        List<Violation> violations = new ArrayList<>();
        int totalComponentCount;
    }

    private final JsonObject data;

    private final Map<String, Evaluation> evaluations = new LinkedHashMap<>();

    private final Map<String, JsonObject> sourceControl = new LinkedHashMap<>();

    /** Per repository manager id, its repositories' configurations and when each last changed. */
    private final Map<String, Map<String, JsonObject>> repositoryManagers = new LinkedHashMap<>();

    private final ExecutorService evaluator = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "evaluator");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpServer server;

    public IqServer(final int port, final JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        evaluator.shutdownNow();
    }

    /** The named data file, or the one in the jar when the name is null. */
    public static JsonObject loadData(final String file) throws IOException {
        try (Reader in = file == null
            ? new InputStreamReader(IqServer.class.getResourceAsStream("/iq.json"), StandardCharsets.UTF_8)
            : new FileReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    public static void main(final String[] args) throws IOException {
        IqServer server = new IqServer(Integer.parseInt(args[0]), loadData(args.length > 1 ? args[1] : null));
        System.out.println("IQ Server stand-in listening on http://localhost:" + server.getPort() + "/");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Server", "IQServer/" + data.get("version").getAsString());
        try {
            if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"IQ Server\"");
                throw new Failure(401, "Authentication required");
            }
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path.split("/"), query(exchange.getRequestURI().getRawQuery()), body);
            }
            send(exchange, 200, answer == null ? "" : GSON.toJson(answer));
        }
        catch (Failure failure) {
            send(exchange, failure.status, failure.getMessage());
        }
        catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private boolean authenticated(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
            .split(":", 2);
        JsonElement password = data.getAsJsonObject("users").get(user[0]);
        return user.length == 2 && password != null && password.getAsString().equals(user[1]);
    }

    private Object route(final String method, final String[] p, final Map<String, String> query, final String body)
        throws Failure
    {
        String path = String.join("/", p);
        if (method.equals("GET") && path.equals("rest/product/version")) {
            return Map.of("version", data.get("version").getAsString());
        }
        if (method.equals("GET") && path.equals("rest/product/features")) {
            return data.get("features");
        }
        if (method.equals("GET") && path.equals("rest/config/customMessage")) {
            return Map.of("message", data.get("customMessage").getAsString());
        }
        if (method.equals("GET") && path.equals("rest/config/organizations")) {
            return Map.of("organizationSummaries", data.get("organizations"));
        }
        if (method.equals("GET") && path.equals("rest/config/applications")) {
            String organization = query.get("organizationId");
            if (organization != null) {
                organization(organization);
            }
            JsonArray applications = new JsonArray();
            for (JsonElement application : data.getAsJsonArray("applications")) {
                if (organization == null
                    || organization.equals(application.getAsJsonObject().get("organizationId").getAsString())) {
                    applications.add(application);
                }
            }
            return Map.of("applicationSummaries", applications);
        }
        if (method.equals("POST") && p.length == 5 && path.startsWith("rest/config/applications/")
            && p[4].equals("verifyOrCreate")) {
            return verifyOrCreate(p[3], query.get("organizationId"));
        }
        if (method.equals("GET") && path.equals("rest/config/stages")) {
            JsonElement stages = data.getAsJsonObject("stages").get(String.valueOf(query.get("context")));
            if (stages == null) {
                throw new Failure(400, "Unknown context " + query.get("context"));
            }
            return stages;
        }
        if (method.equals("GET") && p.length == 5 && path.startsWith("rest/config/proprietary/application/")) {
            application(p[4]);
            JsonElement config = data.getAsJsonObject("proprietary").get(p[4]);
            return config != null ? config : Map.of("packages", List.of(), "regexes", List.of());
        }
        if (p.length == 4 && path.startsWith("rest/sourceControl/application/")) {
            application(p[3]);
            if (method.equals("POST")) {
                sourceControl.put(p[3], JsonParser.parseString(body).getAsJsonObject());
                return null;
            }
            if (sourceControl.containsKey(p[3])) {
                return sourceControl.get(p[3]);
            }
            throw new Failure(404, "No source control record for application " + p[3]);
        }
        if (method.equals("POST") && p.length == 5 && path.startsWith("rest/integration/applications/")
            && p[4].equals("evaluation")) {
            return submit(p[3], query, body);
        }
        if (method.equals("GET") && p.length == 7 && path.startsWith("rest/integration/applications/")) {
            Evaluation evaluation = evaluation(p[3], p[6]);
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("status", evaluation.status);
            status.put("errorMessage", evaluation.errorMessage);
            status.put("policyEvaluationResult", "COMPLETED".equals(evaluation.status) ? result(evaluation) : null);
            return status;
        }
        if (method.equals("GET") && p.length == 4 && path.startsWith("rest/report/")) {
            return Map.of("reportHtmlUrl", "ui/links/application/" + p[2] + "/report/" + evaluation(p[2], p[3]).id);
        }
        if (method.equals("GET") && p.length == 5 && path.startsWith("rest/signatures/application/")) {
            return signatures(evaluation(p[3], p[4]));
        }
        if (method.equals("POST") && p.length == 5 && path.startsWith("rest/reachability/application/")) {
            Evaluation evaluation = evaluation(p[3], p[4]);
            Set<String> reachable = new LinkedHashSet<>();
            JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("reachableSignatures")
                .forEach(signature -> reachable.add(signature.getAsString()));
            evaluation.violations.removeIf(violation -> violation.entry.has("signatures")
                && violation.entry.getAsJsonArray("signatures").asList().stream()
                .noneMatch(signature -> reachable.contains(signature.getAsString())));
            return result(evaluation);
        }
        if (p.length >= 5 && path.startsWith("rest/integration/artifactory/repositories/")) {
            return repositoryManager(method, p, query, body);
        }
        throw new Failure(404, "Not found: /" + path);
    }

    private JsonObject organization(final String id) throws Failure {
        for (JsonElement organization : data.getAsJsonArray("organizations")) {
            if (organization.getAsJsonObject().get("id").getAsString().equals(id)) {
                return organization.getAsJsonObject();
            }
        }
        throw new Failure(404, "Organization '" + id + "' not found");
    }

    private JsonObject application(final String publicId) throws Failure {
        for (JsonElement application : data.getAsJsonArray("applications")) {
            if (application.getAsJsonObject().get("publicId").getAsString().equals(publicId)) {
                return application.getAsJsonObject();
            }
        }
        throw new Failure(404, "Application '" + publicId + "' not found");
    }

    /** True when the application exists; otherwise it is created in the organization (or the root). */
    private boolean verifyOrCreate(final String publicId, final String organizationId) throws Failure {
        try {
            application(publicId);
            return true;
        }
        catch (Failure notFound) {
            JsonObject organization =
                organization(organizationId != null ? organizationId : data.get("rootOrganizationId").getAsString());
            JsonObject application = new JsonObject();
            application.addProperty("id", UUID.randomUUID().toString().substring(0, 8));
            application.addProperty("publicId", publicId);
            application.addProperty("name", publicId);
            application.add("organizationId", organization.get("id"));
            data.getAsJsonArray("applications").add(application);
            return false;
        }
    }

    private Evaluation evaluation(final String application, final String id) throws Failure {
        application(application);
        Evaluation evaluation = evaluations.get(id);
        if (evaluation == null || !evaluation.application.equals(application)) {
            throw new Failure(404, "Scan '" + id + "' of application '" + application + "' not found");
        }
        return evaluation;
    }

    /** Takes the scan and evaluates it in the background; the answer says where to poll. */
    private Map<String, String> submit(final String application, final Map<String, String> query, final String scan)
        throws Failure
    {
        application(application);
        String stage = query.get("stageId");
        boolean licensed = data.getAsJsonObject("stages").entrySet().stream()
            .flatMap(context -> context.getValue().getAsJsonArray().asList().stream())
            .anyMatch(s -> s.getAsJsonObject().get("stageTypeId").getAsString().equals(stage));
        if (!licensed) {
            throw new Failure(400, "Stage '" + stage + "' is not licensed");
        }
        Evaluation evaluation = new Evaluation();
        evaluation.id = UUID.randomUUID().toString().replace("-", "");
        evaluation.application = application;
        evaluations.put(evaluation.id, evaluation);
        evaluator.submit(() -> evaluate(evaluation, scan));
        return Map.of("statusUrl", "rest/integration/applications/" + application + "/evaluation/status/" + evaluation.id);
    }

    private void evaluate(final Evaluation evaluation, final String scanText) {
        try {
            JsonObject scan = JsonParser.parseString(scanText).getAsJsonObject();
            JsonArray policy = data.getAsJsonArray("policy");
            Map<JsonElement, String> components = new LinkedHashMap<>();
            int total = 0;
            for (JsonElement file : scan.getAsJsonArray("files")) {
                total++;
                String sha1 = file.getAsJsonObject().get("sha1").getAsString();
                for (JsonElement entry : policy) {
                    if (entry.getAsJsonObject().has("sha1") && entry.getAsJsonObject().get("sha1").getAsString().equals(sha1)) {
                        components.put(entry.getAsJsonObject().get("componentIdentifier"), sha1);
                    }
                }
            }
            for (JsonElement module : scan.getAsJsonArray("modules")) {
                for (JsonElement dependency : module.getAsJsonObject().getAsJsonArray("dependencies")) {
                    total++;
                    components.putIfAbsent(dependency, null);
                }
            }
            JsonObject properties = scan.getAsJsonObject("properties");
            List<Violation> violations = new ArrayList<>();
            for (Map.Entry<JsonElement, String> component : components.entrySet()) {
                if (proprietary(component.getKey().getAsJsonObject(), properties)) {
                    continue;
                }
                for (JsonElement entry : policy) {
                    if (entry.getAsJsonObject().get("componentIdentifier").equals(component.getKey())) {
                        Violation violation = new Violation();
                        violation.entry = entry.getAsJsonObject();
                        violation.hash = component.getValue();
                        violations.add(violation);
                    }
                }
            }
            synchronized (this) {
                evaluation.violations = violations;
                evaluation.totalComponentCount = total;
                evaluation.status = "COMPLETED";
            }
        }
        catch (RuntimeException e) {
            evaluation.errorMessage = "Unreadable scan: " + e.getMessage();
            evaluation.status = "FAILED";
        }
    }

    /** A component is proprietary when its group (or package) starts with a proprietary package or a coordinate matches a proprietary regex. */
    private static boolean proprietary(final JsonObject component, final JsonObject properties) {
        JsonObject coordinates = component.getAsJsonObject("coordinates");
        for (String prefix : lines(properties, "proprietary.packages")) {
            for (String field : new String[] {"groupId", "packageId", "name"}) {
                if (coordinates.has(field) && coordinates.get(field).getAsString().startsWith(prefix)) {
                    return true;
                }
            }
        }
        for (String regex : lines(properties, "proprietary.regexes")) {
            for (Map.Entry<String, JsonElement> value : coordinates.entrySet()) {
                if (value.getValue().getAsString().matches(regex)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> lines(final JsonObject properties, final String key) {
        return properties == null || !properties.has(key) ? List.of()
            : List.of(properties.get(key).getAsString().split("\n"));
    }

    /** Critical from threat 8, severe from 4, moderate from 2; legacy violations are counted apart. */
    private static int threat(final int level) {
        return level >= 8 ? 0 : level >= 4 ? 1 : level >= 2 ? 2 : 3;
    }

    private static Map<String, Object> result(final Evaluation evaluation) {
        int[] violations = new int[4];
        Map<JsonElement, Integer> worst = new LinkedHashMap<>();
        int legacy = 0;
        List<Map<String, Object>> alerts = new ArrayList<>();
        for (Violation violation : evaluation.violations) {
            if (violation.entry.has("legacy") && violation.entry.get("legacy").getAsBoolean()) {
                legacy++;
                continue;
            }
            int level = violation.entry.get("threatLevel").getAsInt();
            JsonElement component = violation.entry.get("componentIdentifier");
            violations[threat(level)]++;
            worst.merge(component, threat(level), Math::min);
            Map<String, Object> alert = new LinkedHashMap<>();
            alert.put("policyId", violation.entry.get("policyId").getAsString());
            alert.put("policyName", violation.entry.get("policyName").getAsString());
            alert.put("threatLevel", level);
            alert.put("componentIdentifier", component);
            alerts.add(alert);
        }
        int[] components = new int[4];
        worst.values().forEach(threat -> components[threat]++);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("scanId", evaluation.id);
        result.put("affectedComponentCount", worst.size());
        result.put("criticalComponentCount", components[0]);
        result.put("severeComponentCount", components[1]);
        result.put("moderateComponentCount", components[2]);
        result.put("criticalPolicyViolationCount", violations[0]);
        result.put("severePolicyViolationCount", violations[1]);
        result.put("moderatePolicyViolationCount", violations[2]);
        result.put("legacyViolationCount", legacy);
        result.put("totalComponentCount", evaluation.totalComponentCount);
        result.put("alerts", alerts);
        return result;
    }

    private static Map<String, Object> signatures(final Evaluation evaluation) {
        Map<JsonElement, Map<String, Object>> components = new LinkedHashMap<>();
        for (Violation violation : evaluation.violations) {
            if (violation.entry.has("signatures")) {
                Map<String, Object> component = components.computeIfAbsent(violation.entry.get("componentIdentifier"),
                    identifier -> new LinkedHashMap<>(Map.of("componentIdentifier", identifier, "signatures", new LinkedHashSet<>())));
                if (violation.hash != null) {
                    component.put("hash", violation.hash);
                }
                violation.entry.getAsJsonArray("signatures")
                    .forEach(signature -> ((Set<String>) component.get("signatures")).add(signature.getAsString()));
            }
        }
        return Map.of("componentsWithSignatures", components.values());
    }

    /**
     * configureRepositories (POST), getConfiguredRepositories[?sinceUtcTimestamp=] (GET), a
     * repository's removal (DELETE .../id/repository) and a change of its mode as a user would
     * make it (POST .../id/repository/mode/mode).
     */
    private Object repositoryManager(final String method, final String[] p, final Map<String, String> query,
                                     final String body) throws Failure
    {
        String id = p[4];
        Map<String, JsonObject> repositories = repositoryManagers.get(id);
        if (method.equals("POST") && p.length == 6 && p[5].equals("configureRepositories")) {
            repositories = repositoryManagers.computeIfAbsent(id, key -> new LinkedHashMap<>());
            for (JsonElement repository : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("repositories")) {
                JsonObject configuration = repository.getAsJsonObject();
                configuration.addProperty("updated", System.currentTimeMillis());
                repositories.put(configuration.get("name").getAsString(), configuration);
            }
            return null;
        }
        if (repositories == null) {
            throw new Failure(404, "Cannot find a repository manager with id " + id);
        }
        if (method.equals("GET") && p.length == 6 && p[5].equals("getConfiguredRepositories")) {
            long since = query.containsKey("sinceUtcTimestamp") ? Long.parseLong(query.get("sinceUtcTimestamp")) : 0;
            List<JsonObject> changed = new ArrayList<>();
            for (JsonObject configuration : repositories.values()) {
                if (configuration.get("updated").getAsLong() >= since) {
                    JsonObject copy = configuration.deepCopy();
                    copy.remove("updated");
                    changed.add(copy);
                }
            }
            return changed;
        }
        JsonObject repository = p.length > 5 ? repositories.get(p[5]) : null;
        if (repository == null) {
            throw new Failure(404, "Repository '" + (p.length > 5 ? p[5] : "") + "' not found");
        }
        if (method.equals("DELETE") && p.length == 6) {
            repositories.remove(p[5]);
            return null;
        }
        if (method.equals("POST") && p.length == 8 && p[6].equals("mode")) {
            String mode = p[7];
            List<String> modes = List.of("disabled", "audit", "quarantine", "policyCompliantComponentSelection", "proprietary");
            if (!modes.contains(mode)) {
                throw new Failure(400, "Unknown mode " + mode);
            }
            repository.addProperty("auditEnabled", List.of("audit", "quarantine", "policyCompliantComponentSelection").contains(mode));
            repository.addProperty("quarantineEnabled", List.of("quarantine", "policyCompliantComponentSelection").contains(mode));
            repository.addProperty("policyCompliantComponentSelectionEnabled", mode.equals("policyCompliantComponentSelection"));
            repository.addProperty("namespaceConfusionProtectionEnabled", mode.equals("proprietary"));
            repository.addProperty("updated", System.currentTimeMillis());
            return null;
        }
        throw new Failure(404, "Not found: /" + String.join("/", p));
    }

    private static Map<String, String> query(final String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", status < 300 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
