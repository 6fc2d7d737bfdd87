/*
 * The host's plain stand-in, written for this suite: a small HTTP server at the port and context
 * path of the base-URL setting (host.base.url). It logs every request (method, path with query,
 * user, body size) to standard output and keeps the log for tests; it answers the set-up calls
 * every test makes before its own steps (data-set restore, indexing progress, login and logout,
 * dark features, users and groups) with success, and every other path with "not served by the
 * stand-in" (404). It holds no product logic: a test that checks the host's behaviour fails
 * against it.
 */
package standin;

import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostStandIn
{
    private static final Gson GSON = new Gson();
    private static final String BACKDOOR = "/rest/backdoor/1.0/";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final Pattern DARK_FEATURE = Pattern.compile("darkFeatures/([^/]+)");
    private static final Pattern USER_SET_UP = Pattern.compile("users|users/[^/]+/groups(/[^/]+)?");

    /** One request as the stand-in got it. */
    public static final class Request
    {
        public final String method;
        /** Path with query, as sent, context path included. */
        public final String path;
        /** From basic authentication or the login cookie; null when anonymous. */
        public final String user;
        public final String body;

        Request(String method, String path, String user, String body)
        {
            this.method = method;
            this.path = path;
            this.user = user;
            this.body = body;
        }

        @Override
        public String toString()
        {
            return method + " " + path + " user=" + (user == null ? "-" : user) + " body=" + body.getBytes(StandardCharsets.UTF_8).length + "B";
        }
    }

    private final URL baseUrl;
    private final String context;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> darkFeatures = new ConcurrentHashMap<>();
    private HttpServer server;

    public HostStandIn()
    {
        this(new TestKitLocalEnvironmentData().getBaseUrl());
    }

    public HostStandIn(URL baseUrl)
    {
        this.baseUrl = baseUrl;
        this.context = baseUrl.getPath();
    }

    public static void main(String[] args) throws IOException
    {
        final HostStandIn standIn = new HostStandIn();
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    public synchronized HostStandIn start() throws IOException
    {
        final int port = baseUrl.getPort() == -1 ? baseUrl.getDefaultPort() : baseUrl.getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "host-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("[stand-in] serving " + baseUrl);
        return this;
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
            System.out.println("[stand-in] stopped after " + requests.size() + " requests");
        }
    }

    /** Every request so far, oldest first. */
    public List<Request> requests()
    {
        synchronized (requests)
        {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            final String body;
            try (InputStream in = exchange.getRequestBody())
            {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final String method = exchange.getRequestMethod();
            final String rawPath = exchange.getRequestURI().getRawPath();
            final String query = exchange.getRequestURI().getRawQuery();
            final Request request = new Request(method, query == null ? rawPath : rawPath + "?" + query, user(exchange), body);
            requests.add(request);
            System.out.println("[stand-in] " + request);

            final String path = rawPath.startsWith(context + "/") ? rawPath.substring(context.length()) : null;
            if (path != null && path.startsWith(BACKDOOR) && answerSetUp(exchange, method, path.substring(BACKDOOR.length()), body))
            {
                return;
            }
            if ("/login.jsp".equals(path))
            {
                login(exchange, method, query, body);
                return;
            }
            if ("/logout".equals(path))
            {
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Max-Age=0; Path=" + cookiePath());
                sendHtml(exchange, 200, "Logged out", "<p id=\"logged-out\">Logged out</p>");
                return;
            }
            notServed(exchange, method, rawPath);
        }
    }

    /** The set-up calls; false for any other backdoor call. */
    private boolean answerSetUp(HttpExchange exchange, String method, String resource, String body) throws IOException
    {
        final Matcher darkFeature = DARK_FEATURE.matcher(resource);
        // A restore is answered with 204, but no data is loaded or reset here; the host itself
        // replaces its data on this call.
        if ("POST".equals(method) && (resource.equals("restore") || resource.equals("restore/blank")))
        {
            send(exchange, 204, null, null);
        }
        else if ("GET".equals(method) && resource.equals("indexing/background"))
        {
            // The progress is a fixed value: indexing is always reported finished at 100 on the
            // first poll, whatever was restored.
            sendJson(exchange, 200, Map.of("finished", true, "progress", 100));
        }
        else if (("POST".equals(method) || "DELETE".equals(method)) && USER_SET_UP.matcher(resource).matches())
        {
            // User and group calls are acknowledged, but nothing is stored. Login therefore takes
            // any name, including one never created through these calls.
            send(exchange, 204, null, null);
        }
        else if (darkFeature.matches())
        {
            final String key = URLDecoder.decode(darkFeature.group(1), StandardCharsets.UTF_8);
            switch (method)
            {
                case "GET":
                    sendJson(exchange, 200, Map.of("key", key, "enabled", darkFeatures.getOrDefault(key, false)));
                    break;
                case "PUT":
                    darkFeatures.put(key, Boolean.TRUE.equals(GSON.fromJson(body, Map.class).get("enabled")));
                    send(exchange, 204, null, null);
                    break;
                case "DELETE":
                    darkFeatures.remove(key);
                    send(exchange, 204, null, null);
                    break;
                default:
                    return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /** Browser login: any user and password get a session cookie; without them, a login form. */
    private void login(HttpExchange exchange, String method, String query, String body) throws IOException
    {
        final Map<String, String> params = formParams(query);
        if ("POST".equals(method))
        {
            params.putAll(formParams(body));
        }
        final String user = params.get("os_username");
        if (user == null)
        {
            sendHtml(exchange, 200, "Log in", "<form id=\"login-form\" method=\"post\" action=\"" + context + "/login.jsp\">"
                    + "<input id=\"login-form-username\" name=\"os_username\" type=\"text\">"
                    + "<input id=\"login-form-password\" name=\"os_password\" type=\"password\">"
                    + "<input id=\"login-form-submit\" type=\"submit\" value=\"Log In\"></form>");
            return;
        }
        final String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=" + cookiePath());
        final String destination = params.get("os_destination");
        if (destination != null)
        {
            exchange.getResponseHeaders().add("Location", destination.startsWith("/") ? context + destination : destination);
            send(exchange, 302, null, null);
            return;
        }
        sendHtml(exchange, 200, "Logged in", "<p id=\"logged-in-user\">" + escape(user) + "</p>");
    }

    private String cookiePath()
    {
        return context.isEmpty() ? "/" : context;
    }

    private void notServed(HttpExchange exchange, String method, String rawPath) throws IOException
    {
        final String message = "Not served by the stand-in: " + method + " " + rawPath;
        if (rawPath.startsWith(context + "/rest/"))
        {
            final Map<String, Object> errors = new LinkedHashMap<>();
            errors.put("errorMessages", List.of(message));
            errors.put("errors", Map.of());
            sendJson(exchange, 404, errors);
        }
        else
        {
            sendHtml(exchange, 404, "Not served by the stand-in", "<p id=\"not-served\">" + escape(message) + "</p>");
        }
    }

    private String user(HttpExchange exchange)
    {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            final String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials;
        }
        final List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null)
        {
            for (String header : cookies)
            {
                for (String cookie : header.split(";"))
                {
                    final String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.containsKey(pair[1]))
                    {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> formParams(String encoded)
    {
        final Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty())
        {
            for (String pair : encoded.split("&"))
            {
                final String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String escape(String text)
    {
        return Objects.toString(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException
    {
        send(exchange, status, "application/json;charset=UTF-8", GSON.toJson(body));
    }

    private static void sendHtml(HttpExchange exchange, int status, String title, String content) throws IOException
    {
        send(exchange, status, "text/html;charset=UTF-8", "<!DOCTYPE html><html><head><title>" + escape(title)
                + "</title></head><body>" + content + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        if (body == null)
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        if (!"HEAD".equals(exchange.getRequestMethod()))
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }
}
