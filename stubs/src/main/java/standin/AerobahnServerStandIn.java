// Stand-in for the Aerobahn server that the launcher logs in to, its login portal and identity
// provider (plain sign-in stand-ins), and the launcher's update site, which serves the launcher
// itself (this stand-in's own class path) as a Getdown application, as ../shared/SERVER.md lays
// them out. Every reply is computed from the request and the data file (stubs/server-data.json).
// Start: java -cp "target/aerobahn-launcher-1.0.0.jar:target/lib/*" standin.AerobahnServerStandIn PORT DATA_FILE
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.threerings.getdown.launcher.Getdown;
import com.threerings.getdown.tools.Digester;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class AerobahnServerStandIn {

    private static final String CLIENT_CLASS = "standin/ClientStandIn.class";
    private static final String PORTAL_COOKIE = "PORTALSESSION";

    private final JsonObject data;
    /** Aerobahn sessions and portal sessions, each id to its username. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> portalSessions = new ConcurrentHashMap<>();
    private HttpServer server;
    private Path getdownDir;
    private Path launcherDir;

    public AerobahnServerStandIn(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        AerobahnServerStandIn standIn = new AerobahnServerStandIn(Paths.get(args[1]));
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Server stand-in listening on http://localhost:" + standIn.getPort());
    }

    /**
     * Binds to 127.0.0.1 (port 0 picks a free one) and writes the two Getdown applications, the
     * client and the launcher, whose appbases point back here.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        getdownDir = Files.createTempDirectory("standin-getdown");
        Files.writeString(getdownDir.resolve("getdown.txt"), "appbase = http://localhost:" + getPort() + "/getdown\n"
                + "code = client.jar\n"
                + "class = standin.ClientStandIn\n"
                + "ui.name = Aerobahn\n"
                + "ui.background_image = aerobahn_getdown_background.png\n"
                + "ui.progress_image = progress_bar.png\n");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(CLIENT_CLASS);
             JarOutputStream jar = new JarOutputStream(Files.newOutputStream(getdownDir.resolve("client.jar")))) {
            jar.putNextEntry(new JarEntry(CLIENT_CLASS));
            in.transferTo(jar);
        }
        Digester.createDigest(getdownDir.toFile());

        // The launcher for its self-update: its code is this stand-in's own class path, each folder
        // of it packed into a jar and each jar linked
        launcherDir = Files.createTempDirectory("standin-launcher");
        StringBuilder launcherGetdownTxt = new StringBuilder("appbase = http://localhost:" + getPort() + "/aerobahnLauncher\n"
                + "class = com.talralia.aerobahn.util.aerobahnLauncher.Main\n"
                + "jvmarg = -XX:+UnlockDiagnosticVMOptions\n"
                + "jvmarg = -XX:-BytecodeVerificationRemote\n");
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path source = Paths.get(entry).toAbsolutePath();
            Path code = launcherDir.resolve(source.getFileName() + (Files.isDirectory(source) ? ".jar" : ""));
            if (Files.isDirectory(source)) {
                packFolder(source, code);
            } else if (Files.isRegularFile(source) && !Files.exists(code)) {
                Files.createSymbolicLink(code, source);
            } else {
                continue;
            }
            launcherGetdownTxt.append("code = ").append(code.getFileName()).append('\n');
        }
        Files.writeString(launcherDir.resolve("getdown.txt"), launcherGetdownTxt);
        Digester.createDigest(launcherDir.toFile());
    }

    private static void packFolder(Path folder, Path jarFile) throws IOException {
        try (Stream<Path> files = Files.walk(folder);
             JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jarFile))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonObject user = findUser(params.get("username"));
            boolean passwordMatches = user != null && user.get("password").getAsString().equals(params.get("password"));

            switch (path) {
                case "/LoginServlet":
                    if (!passwordMatches) {
                        send(exchange, 200, "text/plain", "ERROR: Invalid username or password");
                        return;
                    }
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSession(sessions, user) + "; Path=/");
                    send(exchange, 200, "text/plain", "SUCCESS:" + Base64.getEncoder().encodeToString(userDetails(user).getBytes(StandardCharsets.UTF_8)));
                    return;
                case "/LoginServlet/securityBanner":
                    send(exchange, 200, "text/plain", text("banner"));
                    return;
                case "/LoginServlet/hostname":
                    JsonObject hostname = new JsonObject();
                    hostname.addProperty("hostname", text("hostname"));
                    send(exchange, 200, "application/json", hostname.toString());
                    return;
                case "/getdown/clientVersion.txt":
                    send(exchange, 200, "text/plain", text("serverVersion"));
                    return;
                case "/userSettings/request":
                    if (!passwordMatches) {
                        send(exchange, 401, "text/plain", "Invalid username or password");
                        return;
                    }
                    JsonObject settings = new JsonObject();
                    settings.add("userSettings", user.get("settings"));
                    send(exchange, 200, "application/json", settings.toString());
                    return;
                case "/userSettings/requestAeropath":
                    JsonObject aeropath = new JsonObject();
                    if (user != null) {
                        aeropath.add("aerobahnCacheLocation", user.getAsJsonObject("settings").get("aerobahnCacheLocation"));
                    }
                    send(exchange, user != null ? 200 : 404, "application/json", aeropath.toString());
                    return;
                case "/aerobahnLauncher/launcher_version.txt":
                    send(exchange, 200, "text/plain", text("launcherVersion"));
                    return;
                case "/aerobahnLauncher/getdown.jar":
                    sendFile(exchange, Paths.get(Getdown.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
                    return;
                case "/portal":
                    send(exchange, 200, "text/html", loginPage(""));
                    return;
                case "/portal/login":
                    if (!passwordMatches) {
                        send(exchange, 200, "text/html", loginPage("<script>alert('Invalid username or password');</script>"));
                        return;
                    }
                    sendSitesPage(exchange, user, base);
                    return;
                case "/saml/login":
                case "/portal/saml/login":
                    // the launcher appends the identity provider's path to the portal address
                    JsonObject provider = find("identityProviders", "name", params.get("idp"));
                    if (provider == null) {
                        send(exchange, 404, "text/html", "<html><body><h1>Unknown identity provider: " + escape(params.get("idp")) + "</h1></body></html>");
                        return;
                    }
                    sendSitesPage(exchange, findUser(provider.get("username").getAsString()), base);
                    return;
                default:
                    if (path.startsWith("/getdown/")) {
                        sendGetdown(exchange, path.substring("/getdown/".length()), base);
                        return;
                    }
                    if (path.startsWith("/aerobahnLauncher/") && sendApplicationFile(exchange, launcherDir, path.substring("/aerobahnLauncher/".length()))) {
                        return;
                    }
                    send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /**
     * A file of the Getdown application, or the JNLP of a portal site for the signed-in user.
     */
    private void sendGetdown(HttpExchange exchange, String name, String base) throws IOException {
        if (sendApplicationFile(exchange, getdownDir, name)) {
            return;
        }
        String portalSession = cookie(exchange, PORTAL_COOKIE);
        JsonObject user = portalSession == null ? null : findUser(portalSessions.get(portalSession));
        if (user == null) {
            send(exchange, 401, "text/plain", "Please sign in to the portal first");
            return;
        }
        JsonObject site = find("sites", "key", name);
        if (site == null) {
            send(exchange, 404, "text/plain", "There is no site with the key '" + name + "'");
            return;
        }
        JsonObject settings = user.getAsJsonObject("settings");
        // This JNLP holds only heap sizes, properties and arguments, with no information element,
        // jar or main class, which Java Web Start needs before it can run a JNLP file.
        StringBuilder jnlp = new StringBuilder("<jnlp codebase=\"" + base + "\">\n  <resources>\n");
        jnlp.append("    <j2se version=\"1.8+\" initial-heap-size=\"").append(settings.get("minimumMemory").getAsString())
                .append("m\" max-heap-size=\"").append(settings.get("maximumMemory").getAsString()).append("m\"/>\n");
        jnlp.append(property("aerobahnCacheLocation", settings.get("aerobahnCacheLocation").getAsString()));
        jnlp.append(property("aerobahnSite", site.get("key").getAsString()));
        for (String param : settings.get("additionalParams").getAsString().split(" ")) {
            if (param.startsWith("-D") && param.contains("=")) {
                jnlp.append(property(param.substring(2, param.indexOf('=')), param.substring(param.indexOf('=') + 1)));
            }
        }
        jnlp.append("  </resources>\n  <application-desc>\n");
        for (String argument : new String[] {user.get("id").getAsString(), user.get("username").getAsString(),
                user.get("fullName").getAsString(), newSession(sessions, user), base}) {
            jnlp.append("    <argument>").append(escape(argument)).append("</argument>\n");
        }
        jnlp.append("  </application-desc>\n</jnlp>\n");
        send(exchange, 200, "application/x-java-jnlp-file", jnlp.toString());
    }

    /**
     * Sends a file of a Getdown application's folder; false when the folder holds no such file.
     */
    private static boolean sendApplicationFile(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (file.getParent().equals(folder) && Files.isRegularFile(file)) {
            sendFile(exchange, file);
            return true;
        }
        return false;
    }

    private void sendSitesPage(HttpExchange exchange, JsonObject user, String base) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", PORTAL_COOKIE + "=" + newSession(portalSessions, user) + "; Path=/");
        String cacheLocation = user.getAsJsonObject("settings").get("aerobahnCacheLocation").getAsString();
        StringBuilder page = new StringBuilder("<html><head><title>Aerobahn Sites</title>"
                + "<script>function launchGetdown(siteKey) { window.location = '/getdown/' + siteKey; }</script></head><body>"
                + "<h1>Welcome, " + escape(user.get("fullName").getAsString()) + "</h1>");
        for (JsonElement element : data.getAsJsonArray("sites")) {
            JsonObject site = element.getAsJsonObject();
            String key = escape(site.get("key").getAsString());
            page.append("<div><h2>").append(escape(site.get("name").getAsString())).append("</h2>")
                    .append("<button id=\"launch-").append(key).append("\" onclick=\"launchGetdown('").append(key).append("')\">Launch</button> ")
                    .append("<button id=\"cleanup-").append(key).append("\" onclick=\"bridge.launchClientCleanup('")
                    .append(escape(cacheLocation)).append("', '").append(base).append("')\">Clean Up</button> ")
                    .append("<button id=\"cleanup-default-").append(key).append("\" onclick=\"bridge.launchClientCleanupDefault('")
                    .append(base).append("')\">Clean Up Default Location</button></div>");
        }
        send(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    private static String loginPage(String script) {
        return "<html><head><title>Aerobahn Login Portal</title></head><body><h1>Aerobahn Login Portal</h1>"
                + "<form id=\"aerobahnLoginForm\" method=\"post\" action=\"/portal/login\">"
                + "Username: <input id=\"username\" name=\"username\"/> "
                + "Password: <input id=\"password\" name=\"password\" type=\"password\"/> "
                + "<input id=\"signIn\" type=\"submit\" value=\"Sign In\"/></form>" + script + "</body></html>";
    }

    private static String userDetails(JsonObject user) {
        String details = user.get("id").getAsString() + ":" + user.get("username").getAsString() + ":" + user.get("fullName").getAsString();
        JsonObject memory = user.getAsJsonObject("memory");
        return memory == null ? details : details + ":" + memory.get("min").getAsString() + ":" + memory.get("max").getAsString();
    }

    private static String newSession(Map<String, String> store, JsonObject user) {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        store.put(id, user.get("username").getAsString());
        return id;
    }

    private JsonObject findUser(String username) {
        return find("users", "username", username);
    }

    private JsonObject find(String list, String field, String value) {
        JsonArray entries = data.getAsJsonArray(list);
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().get(field).getAsString().equals(value)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private String text(String field) {
        return data.get(field).getAsString();
    }

    private static String property(String name, String value) {
        return "    <property name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>\n";
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
