package com.syritix.confluence.plugin.excellentable.permission;

import com.google.gson.JsonObject;

public interface ExcPermissionManager {

    /**
     * Whether the current user has the Confluence permission ("VIEW" or "EDIT") on the page of the table.
     *
     * @return {"status": true} or {"status": false, "status-code": "404"|"401", "message": {"errorMessage": ...}}
     */
    JsonObject hasPermissionOnExcellentableById(String excId, String permission);
}
