/*
 * Asks a remote migration service which legacy integer table ids still need moving to UUIDs, then
 * sends it the id-to-UUID mappings. Both flows start from the first LiveEditConfigDB row, which
 * makeMultieditConnectionInfo turns into a JSON payload. The list flow posts that payload to the
 * list endpoint and returns the ids the service reports. The migrate flow reuses that list and
 * looks up each id's UUID in ExcellentableDB_V0. It then posts the mappings asynchronously in
 * batches of up to 50, waits until the calls leave the HTTP dispatcher, and returns what the
 * callbacks gathered in one shared JsonObject.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB;
import com.syritix.confluence.plugin.excellentable.multiedit.model.MultieditConnectionInfo;
import com.syritix.confluence.plugin.excellentable.multiedit.service.DefaultContentTypeInterceptor;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.java.ao.Query;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Component
public class FirebaseMigrationServiceImpl implements FirebaseMigrationService {

    private final ActiveObjects ao;
    private final I18nResolver i18nResolver;
    private final OkHttpClient client;

    /**
     * Both endpoints share the base URL from the excellentable.alm.url system property, read once
     * per instance, with a default when the property is unset.
     */
    private final String ALM_MIGRATION_ENDPOINT_MIGRATE = System.getProperty("excellentable.alm.url", "https://service.example") + "/migrate/uuid";
    private final String ALM_MIGRATION_ENDPOINT_LIST = System.getProperty("excellentable.alm.url", "https://service.example") + "/list/uuid";
    private final static Logger LOGGER = LoggerFactory.getLogger(FirebaseMigrationServiceImpl.class);

    @Autowired
    public FirebaseMigrationServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport I18nResolver i18nResolver) {
        this.ao = ao;
        this.i18nResolver = i18nResolver;
        // One client serves every request; each call, including reading its body, is cut off after
        // 10 seconds, and every request passes through the content-type interceptor.
        client = new OkHttpClient.Builder()
                .callTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new DefaultContentTypeInterceptor("application/json", "no-cache"))
                .build();
    }

    @Override
    public ServiceListResponse<Integer> getFirebaseMigrateActionItemIds() {
        // Delegates with the injected ActiveObjects; the overload taking ao lets a caller supply
        // its own instance, which shadows the field inside it.
        return getFirebaseMigrateActionItemIds(ao);
    }

    @Override
    public ServiceListResponse<Integer> getFirebaseMigrateActionItemIds(ActiveObjects ao) {
        JsonArray legacyIds = new JsonArray();
        // Null data means no live-edit settings exist; the else branch then passes their message
        // and status on unchanged.
        ServiceResponse<JSONObject> multieditSettings = makeMultieditConnectionInfo(ao);

        if (multieditSettings.getData() != null) {
            JSONObject multieditConnectionInfo = multieditSettings.getData();
            // Configure body Payload
            RequestBody body = RequestBody.create(multieditConnectionInfo.toString(), null);

            // Make Request to endpoint
            Request request = new Request.Builder()
                    .url(ALM_MIGRATION_ENDPOINT_LIST)
                    .post(body)
                    .header("content-type", "application/json")
                    .header("cache-control", "no-cache")
                    .build();

            // The list call runs synchronously on this thread; try-with-resources closes both the
            // body and the response even when parsing throws.
            Call call = client.newCall(request);
            try (Response response = call.execute();
                 ResponseBody responseBody = response.body()) {
                // A non-2xx status or a missing body leaves legacyIds as the empty array, so the
                // method then reports Success with the not-found message rather than Failure.
                if (response.isSuccessful() && responseBody != null) {
                    LOGGER.info("Firebase Get Legacy IDs List Response Status - " + response.code());
                    // The body can only be read once
                    String responseBodyString = responseBody.string();
                    LOGGER.info("Firebase Get Legacy IDs List Response - " + responseBodyString);

                    // Expects a JSON object whose list field is an array of integers, so a body of
                    // {"list":[3,7]} yields the ids 3 and 7.
                    legacyIds = new JsonParser().parse(responseBodyString).getAsJsonObject().getAsJsonArray("list");
                }
            } catch (IOException e) {
                LOGGER.error("Error getting Legacy IDs from ALM Endpoint", e);
                // Only an I/O error produces a Failure status, and that status is what
                // migrateFirebase checks before stopping early.
                return new ServiceListResponse<>(new ArrayList<>(), e.getMessage(), "Failure");
            }


            List<Integer> resultList = new ArrayList<>();

            if (!legacyIds.isJsonNull() && legacyIds.size() > 0) {
                legacyIds.getAsJsonArray().forEach(id -> resultList.add(id.getAsInt()));

                return new ServiceListResponse<>(resultList, "", "Success");
            } else {
                LOGGER.info("No Excellentales Fond to migrate on Firebase");
                return new ServiceListResponse<>(new ArrayList<>(),
                        i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.firebase.legacy.ids.not.found"),
                        "Success");
            }
        } else {
            return new ServiceListResponse<>(new ArrayList<>(),
                    multieditSettings.getMessage(),
                    multieditSettings.getStatus());
        }
    }

    @Override
    public ServiceListResponse<Map<String, String>> migrateFirebase() {
        return migrateFirebase(ao);
    }

    @Override
    public ServiceListResponse<Map<String, String>> migrateFirebase(ActiveObjects ao) {
        JsonParser parser = new JsonParser();
        List<Call> calls = new ArrayList<>();
        JSONObject migrateAction = new JSONObject();
        JsonObject result = new JsonObject();

        // Get Multiedit Settings
        ServiceResponse<JSONObject> serviceResponse = makeMultieditConnectionInfo(ao);
        // Stops before any remote call when no live-edit settings exist, returning their status as
        // given, which is Success.
        if (serviceResponse.getData() == null) {
            return new ServiceListResponse<>(new ArrayList<>(),
                    serviceResponse.getMessage(),
                    serviceResponse.getStatus());
        }

        JSONObject multieditConnectionInfo = serviceResponse.getData();

        // Load the legacy Ids to be migrated
        ServiceListResponse<Integer> serviceListResponse = getFirebaseMigrateActionItemIds(ao);
        // Only Failure stops here; an unsuccessful list response arrives as an empty Success list
        // and is caught by the empty check below.
        if ("Failure".equalsIgnoreCase(serviceListResponse.getStatus())) {
            return new ServiceListResponse<>(new ArrayList<>(),
                    serviceListResponse.getMessage(),
                    serviceListResponse.getStatus());
        }
        List<Integer> legacyIds = serviceListResponse.getData();
        if (CollectionUtils.isEmpty(legacyIds)) {
            LOGGER.info("No Excellentales Fond to migrate on Firebase");
            return new ServiceListResponse<>(new ArrayList<>(),
                    i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.firebase.legacy.ids.not.found"),
                    "Success");
        }

        // Builds batches in id order: with 120 ids that all map, requests go out after the 50th,
        // the 100th and the 120th id, and the last one carries 20 mappings.
        for (int i = 0; i < legacyIds.size(); i++) {
            int id = legacyIds.get(i);
            ExcellentableDB_V0[] excMapping = ao.executeInTransaction(() -> ao.find(ExcellentableDB_V0.class, Query.select().where("ID = ?", id)));

            // An id without a local row is recorded at once as Mapping not Found and is never sent
            // to the service.
            if (!ObjectUtils.isEmpty(excMapping)) {
                migrateAction.put(String.valueOf(id), excMapping[0].getUUID());
            } else {
                // Locks result because callbacks from earlier batches may already be writing to it
                // on dispatcher threads.
                synchronized (result) {
                    result.addProperty(String.valueOf(id), "Mapping not Found");
                }
            }

            // The last index forces a send even when the final batch is short, or empty because
            // none of its ids had a local row.
            if (migrateAction.length() == 50 || i == legacyIds.size() - 1) {
                // Overwrites the migrate field of the shared payload for each batch; the body is
                // serialized right away, so each request carries only its own batch.
                multieditConnectionInfo.put("migrate", migrateAction);
                // Keeps this batch for the callback, which marks every key in it when the service
                // reports nothing completed.
                JSONObject batch = migrateAction;

                // Reset the migrate action for the next list of mapping
                migrateAction = new JSONObject();

                // Configure body Payload
                RequestBody body = RequestBody.create(multieditConnectionInfo.toString(), null);

                // Build Request to the endpoint
                Request request = new Request.Builder()
                        .url(ALM_MIGRATION_ENDPOINT_MIGRATE)
                        .post(body)
                        .build();

                Call call = client.newCall(request);
                // Kept so the wait loop below can tell when every call has finished.
                calls.add(call);

                // The callback runs on OkHttp's dispatcher threads, so the loop goes on to the
                // next batch without waiting for this response.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        // A transport failure adds nothing to result, so the ids of that batch are
                        // absent from the returned list.
                        LOGGER.error("Error executing Legacy to UUID migration", e);
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        try (ResponseBody responseBody = response.body()) {
                            LOGGER.info("Firebase Mirate Legacy IDs Response Status - " + response.code());
                            String responseBodyString = "";
                            if (responseBody != null) {
                                responseBodyString = responseBody.string();
                            }

                            LOGGER.info("Firebase Mirate Legacy IDs Response - " + responseBodyString);

                            // Only a successful response is parsed; its completed object maps each
                            // legacy id key to either a UUID string or null.
                            JsonObject responseJ = response.isSuccessful() ? parser.parse(responseBodyString).getAsJsonObject().getAsJsonObject("completed") : null;
                            if (responseJ == null) {
                                // An error status or no completed field: no mapping of this batch was updated
                                responseJ = new JsonObject();
                                for (String legacyId : batch.keySet()) {
                                    responseJ.add(legacyId, JsonNull.INSTANCE);
                                }
                            }

                            // Check the Results; the callbacks of several batches can run at once
                            synchronized (result) {
                                for (Map.Entry<String, JsonElement> entry : responseJ.entrySet()) {
                                    // Null means the service left this mapping unchanged; a value
                                    // is kept only if it has the lowercase hex 8-4-4-4-12 UUID
                                    // shape, and any other value is dropped without an entry.
                                    if (entry.getValue().isJsonNull()) {
                                        result.addProperty(entry.getKey(), "Mapping could not be updated");
                                    } else if (entry.getValue().getAsString().matches("\\b[0-9a-f]{8}\\b-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-\\b[0-9a-f]{12}\\b")) {
                                        // Uuid migrated
                                        result.add(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        // The sleep budget is shared by all pending calls: at most 40 naps of 250 ms, about ten
        // seconds in total, after which the loop keeps polling without sleeping until every call
        // has left the dispatcher.
        int times = 40;
        // Wait until all calls have been executed
        while (calls.size() > 0) {
            for (Iterator<Call> iterator = calls.iterator(); iterator.hasNext(); ) {
                Call next = iterator.next();
                // A call counts as done once the dispatcher lists it as neither queued nor
                // running.
                if (!client.dispatcher().queuedCalls().contains(next) && !client.dispatcher().runningCalls().contains(next)) {
                    iterator.remove();
                } else if (times-- > 0) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        LOGGER.error("Firebase Legacy to UUID migration got interrupted");
                        // Restores the interrupt flag, so later sleeps throw at once and the loop
                        // keeps polling without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        // Flattens result into one map per entry with the keys legacyId and UUID, where UUID holds
        // either the new UUID or a status text such as Mapping not Found.
        List<Map<String, String>> resultList = new ArrayList<>();
        result.entrySet().forEach(mapping -> {
            Map<String, String> map = new HashMap<>();
            map.put("legacyId", mapping.getKey());
            map.put("UUID", mapping.getValue().getAsString());

            resultList.add(map);
        });

        // Success is returned once batches were sent, even if some or all calls failed; failures
        // show only as missing ids or status entries.
        return new ServiceListResponse<>(resultList, "", "Success");
    }

    private ServiceResponse<JSONObject> makeMultieditConnectionInfo(ActiveObjects ao) {
        MultieditConnectionInfo connInfo = null;
        LiveEditConfigDB[] multieditSettingsDb = ao.executeInTransaction(() -> ao.find(LiveEditConfigDB.class));

        // Only the first settings row is used if several exist.
        if (multieditSettingsDb != null && multieditSettingsDb.length > 0) {
            LiveEditConfigDB liveEditConfig = multieditSettingsDb[0];
            connInfo = new MultieditConnectionInfo();
            connInfo.setApiKey(liveEditConfig.getApiKey());
            connInfo.setConfluenceId(liveEditConfig.getConfluenceId());
            connInfo.setPublicKey(liveEditConfig.getPublicKey());
            connInfo.setUrl(liveEditConfig.getFirebaseUrl());
            connInfo.setContext(liveEditConfig.getFirebaseContext());
            connInfo.setStatus(liveEditConfig.getStatus());

            // Builds the JSON from the bean's getters, then renames url and context to firebaseUrl
            // and firebaseContext, the names used in the request payload.
            JSONObject data = new JSONObject(connInfo);
            data.put("firebaseUrl", data.get("url"));
            data.put("firebaseContext", data.get("context"));
            data.remove("url");
            data.remove("context");

            return new ServiceResponse<>(data, "", "Success");
        }

        // Missing settings yield null data with status Success and the disabled message, so
        // callers test for null data rather than for the status.
        return new ServiceResponse<>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.firebase.collaborative.editing.disabled"),
                "Success");
    }
}
