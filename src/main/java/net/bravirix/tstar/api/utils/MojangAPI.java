/*
 * Turns a player name into a skin's texture value and signature with two chained asynchronous HTTP
 * requests: the first yields the account id, the second the signed profile. Results are cached per
 * lowercase name, and concurrent requests for one name share a single pending future. Response
 * bodies are read with small regex-based JSON extraction instead of a parser, and every failure or
 * timeout ends as a null result rather than an exception.
 */
package net.bravirix.tstar.api.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravirix.tstar.TerminatorStarMod;

/**
 * Looks up player skins through Mojang's public profile web service:
 * name -> UUID, then UUID -> signed profile, whose "textures" property holds the skin.
 *
 * The two base addresses are system properties, so runs and tests can point them at
 * another server that answers the same two look-ups:
 * <ul>
 *   <li>{@value #API_URL_PROPERTY} (default {@value #DEFAULT_API_URL}): GET {base}/users/profiles/minecraft/{name}</li>
 *   <li>{@value #SESSION_URL_PROPERTY} (default {@value #DEFAULT_SESSION_URL}): GET {base}/session/minecraft/profile/{uuid}?unsigned=false</li>
 * </ul>
 */
public final class MojangAPI {

    public static final String API_URL_PROPERTY = "tstar.mojang.apiUrl";
    public static final String SESSION_URL_PROPERTY = "tstar.mojang.sessionUrl";
    public static final String DEFAULT_API_URL = "https://api.mojang.com";
    public static final String DEFAULT_SESSION_URL = "https://sessionserver.mojang.com";

    /**
     * Connect and per-request limits apply to each of the two requests separately; the 20-second
     * total caps the whole chain from the first request to the final answer.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);
    private static final long TOTAL_TIMEOUT_SECONDS = 20;

    // Names a Minecraft account can have.
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Matches one brace-delimited object with no nested braces, which is how each entry of the
     * profile's properties array is picked out.
     */
    private static final Pattern PROPERTY_OBJECT = Pattern.compile("\\{[^{}]*\\}");

    /**
     * Keyed by lowercase name; stored arrays are never handed out, only clones, so callers cannot
     * alter cached entries.
     */
    private static final Map<String, String[]> SKIN_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds the pending future for each name being fetched, so callers arriving meanwhile join it
     * instead of starting another request.
     */
    private static final Map<String, CompletableFuture<String[]>> IN_FLIGHT = new ConcurrentHashMap<>();

    /**
     * Built lazily in client(); volatile so the unlocked first read of the double-checked lock
     * sees a fully built client.
     */
    private static volatile HttpClient client;

    private MojangAPI() {}

    /** Cache look-up only: {textureValue, signature} (signature may be null), or null when not fetched yet. */
    public static String[] getCachedSkin(String name) {
        if (name == null) return null;
        String[] skin = SKIN_CACHE.get(name.toLowerCase(Locale.ROOT));
        return skin == null ? null : skin.clone();
    }

    /**
     * Fetches the skin of the given player name. Always completes, normally with
     * {textureValue, signature}, or with null when the player does not exist or the
     * service could not be reached in time. Never throws.
     */
    public static CompletableFuture<String[]> getSkinAsync(String name) {
        // Names that are not 1 to 16 letters, digits or underscores complete with null without any
        // request, and a valid name can be appended to the URL path unencoded.
        if (name == null || !VALID_NAME.matcher(name).matches()) {
            return CompletableFuture.completedFuture(null);
        }
        String key = name.toLowerCase(Locale.ROOT);
        String[] cached = SKIN_CACHE.get(key);
        if (cached != null) return CompletableFuture.completedFuture(cached.clone());

        CompletableFuture<String[]> result = new CompletableFuture<>();
        // putIfAbsent lets only the first caller for a key start the fetch; any later caller gets
        // that same future back.
        CompletableFuture<String[]> running = IN_FLIGHT.putIfAbsent(key, result);
        if (running != null) return running;

        // The skin is cached before the in-flight entry is removed, so a caller arriving in
        // between hits the cache instead of refetching. A null result is not cached, so the next
        // call retries, and the two-argument remove clears only the entry this call registered.
        fetchSkin(name).whenComplete((skin, error) -> {
            if (skin != null) SKIN_CACHE.put(key, skin);
            IN_FLIGHT.remove(key, result);
            result.complete(skin == null ? null : skin.clone());
        });
        return result;
    }

    private static CompletableFuture<String[]> fetchSkin(String name) {
        CompletableFuture<String[]> chain;
        try {
            String apiBase = trimSlash(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL));
            String sessionBase = trimSlash(System.getProperty(SESSION_URL_PROPERTY, DEFAULT_SESSION_URL));
            HttpClient http = client();
            chain = http.sendAsync(get(apiBase + "/users/profiles/minecraft/" + name), HttpResponse.BodyHandlers.ofString())
                    .thenCompose(response -> {
                        // Any status other than 200, or a body without an id, ends the chain with
                        // null and skips the second request.
                        String id = response.statusCode() == 200 ? jsonString(response.body(), "id") : null;
                        if (id == null || id.isBlank()) return CompletableFuture.completedFuture(null);
                        String uuid = id.replace("-", "");
                        return http.sendAsync(get(sessionBase + "/session/minecraft/profile/" + uuid + "?unsigned=false"),
                                        HttpResponse.BodyHandlers.ofString())
                                .thenApply(profile -> profile.statusCode() == 200 ? texturesOf(profile.body()) : null);
                    });
        } catch (RuntimeException e) {
            chain = CompletableFuture.failedFuture(e);
        }
        return chain
                .orTimeout(TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .handle((skin, error) -> {
                    if (error != null) {
                        TerminatorStarMod.LOGGER.warn("Skin lookup for '{}' failed: {}", name, error.toString());
                        return null;
                    }
                    return skin;
                });
    }

    private static HttpClient client() {
        HttpClient c = client;
        if (c == null) {
            synchronized (MojangAPI.class) {
                if (client == null) {
                    client = HttpClient.newBuilder()
                            .connectTimeout(CONNECT_TIMEOUT)
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build();
                }
                c = client;
            }
        }
        return c;
    }

    private static HttpRequest get(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
    }

    /**
     * Removes one trailing slash only: a base ending in two slashes keeps one.
     */
    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** {value, signature} of the "textures" property in a profile JSON, or null. */
    private static String[] texturesOf(String profileJson) {
        // Searches only after the first "properties" key and returns the first flat object whose
        // name is textures. For {"name":"textures","value":"V"} that gives {V, null}; a blank
        // value gives null.
        if (profileJson == null) return null;
        int properties = profileJson.indexOf("\"properties\"");
        if (properties < 0) return null;
        Matcher m = PROPERTY_OBJECT.matcher(profileJson);
        m.region(properties, profileJson.length());
        while (m.find()) {
            String property = m.group();
            if (!"textures".equals(jsonString(property, "name"))) continue;
            String value = jsonString(property, "value");
            if (value == null || value.isBlank()) return null;
            return new String[] { value, jsonString(property, "signature") };
        }
        return null;
    }

    /** The string value of the first {@code "key": "..."} in the text, unescaped; null when absent. */
    private static String jsonString(String json, String key) {
        if (json == null) return null;
        // The pattern is compiled per call and finds the first occurrence of the key anywhere in
        // the text, at any nesting depth; scanning then unescapes up to the next unescaped quote.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        for (int i = m.end(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            // A backslash as the last character is kept as it is; the loop then ends without a
            // closing quote, and the method returns null.
            if (c != '\\' || i + 1 >= json.length()) {
                out.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (i + 4 >= json.length()) return null;
                    out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e); // \" \\ \/
            }
        }
        return null; // unterminated string
    }
}
