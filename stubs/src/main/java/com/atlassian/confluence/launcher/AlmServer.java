// Stand-in for the outside ALM service that keeps the live-edit documents, written for this project.
package com.atlassian.confluence.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves POST /list/uuid and /migrate/uuid over the seed's "alm" section, {"confluenceId": ["document key", ...]}:
 * the list answers the keys still numeric (legacy ids); migrate renames each key of "migrate" to its UUID.
 */
final class AlmServer {

    private AlmServer() {
    }

    /** Starts it on a free local port. */
    static HttpServer start(JsonObject documents) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list/uuid", exchange -> answer(exchange, documents, false));
        server.createContext("/migrate/uuid", exchange -> answer(exchange, documents, true));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JsonObject documents, boolean migrate) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String confluenceId = request.get("confluenceId").getAsString();
        JsonObject answer = new JsonObject();
        synchronized (documents) {
            List<JsonElement> keys = (documents.has(confluenceId) ? documents.getAsJsonArray(confluenceId)
                    : new JsonArray()).asList();
            if (migrate) {
                JsonObject completed = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("migrate").entrySet()) {
                    int index = keys.indexOf(new JsonPrimitive(entry.getKey()));
                    if (index >= 0) {
                        keys.set(index, entry.getValue());
                    }
                    completed.add(entry.getKey(), index >= 0 ? entry.getValue() : JsonNull.INSTANCE);
                }
                answer.add("completed", completed);
            } else {
                JsonArray list = new JsonArray();
                keys.stream().map(JsonElement::getAsString).filter(key -> key.matches("\\d+"))
                        .forEach(key -> list.add(Integer.parseInt(key)));
                answer.add("list", list);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
