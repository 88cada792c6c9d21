/*
 * Helpers for REST replies: two shared ServiceResponse objects for plain success and failure, and
 * two builders for single-message JSON bodies.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.util;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RestServiceUtils {

    public final static String SuccessKey = "Success";
    public final static String FailureKey = "Failure";
    /**
     * Each is one shared instance built with null as the first argument and the key string as both
     * of the others.
     */
    public static ServiceResponse<Object> standardSuccessResponse = new ServiceResponse<>(null, SuccessKey, SuccessKey);
    public static ServiceResponse<Object> standardFailureResponse = new ServiceResponse<>(null, FailureKey, FailureKey);

    public static String createResponseMessage(String message) {
        // Gson quotes and escapes the message, so a message a"b becomes { "message" : "a\"b" },
        // and a null message becomes the JSON literal null.
        return "{ \"message\" : " + new Gson().toJson(message) + " } ";
    }

    public static JsonObject getResponseErrorMessage(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("errorMessage", message);
        return response;
    }
}
