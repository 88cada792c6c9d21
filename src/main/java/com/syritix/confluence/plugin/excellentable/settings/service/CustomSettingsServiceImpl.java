/*
 * Answers both settings questions by reading stored settings rows through SettingsDao. Each row's
 * metadata is first decoded and unzipped in place, then parsed as JSON into SettingsMetadataModel.
 * The hide-headers lookup checks the "table" level for the given key, falls back to the "user"
 * level for the current user, and otherwise answers false. The analytics lookup reads the single
 * "admin" row under an empty key and answers true unless that row explicitly disables analytics.
 */
package com.syritix.confluence.plugin.excellentable.settings.service;

import com.syritix.confluence.plugin.excellentable.settings.dao.SettingsDao;
import com.syritix.confluence.plugin.excellentable.settings.model.SettingsMetadataModel;
import com.syritix.confluence.plugin.excellentable.settings.model.SettingsModel;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.gson.Gson;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomSettingsServiceImpl implements CustomSettingsService {

    private final SettingsDao settingsDao;

    @Inject
    public CustomSettingsServiceImpl(SettingsDao settingsDao) {
        this.settingsDao = settingsDao;
    }
    
    

    @Override
    public boolean isHideHeadersOn(String key) {
        // A blank key returns false at once, so no table or user row is read.
        if (key == null || StringUtils.isBlank(key)) {
            return false;
        }
        

        // A table-level value wins even when it is false; only a missing row or a missing value
        // falls through to the user level.
        Boolean output = getHideHeaderOn("table", key);
        if (output != null) {
            return output;
        }

        // With no logged-in user on this thread there is no user-level row to consult, so the
        // default is false.
        if (AuthenticatedUserThreadLocal.get() == null) {
            return false;
        }
        output = getHideHeaderOn("user", AuthenticatedUserThreadLocal.get().getKey().getStringValue());
        return output != null && output;
    }
    
    /**
     * Returns null when no row exists or when the stored metadata has no row/column header value,
     * letting the caller tell "unset" apart from false.
     */
    @Nullable
    private Boolean getHideHeaderOn(String level, String key)
    {
        Gson gson = new Gson();

        SettingsModel settings = this.settingsDao.getData(level, key);
                
        if (settings == null) {
            return null;
        }
        
        // The metadata must be decoded before the JSON parse, since getMetadata is read right
        // after.
        settings.decodeUnzipMetadata();
        SettingsMetadataModel settingsMetadataModel = gson.fromJson(settings.getMetadata(), SettingsMetadataModel.class);
        
        return settingsMetadataModel.getRowColHeaders() != null ?  settingsMetadataModel.getRowColHeaders() : null;        
    }

    @Override
    public boolean getAddAnalytics() {
        Gson gson = new Gson();
        // Admin settings are stored under the "admin" level with an empty key rather than a
        // per-entity key.
        SettingsModel settings = this.settingsDao.getData("admin", "");
        if (settings == null) {
            return true;
        }
        settings.decodeUnzipMetadata();
        SettingsMetadataModel settingsMetadataModel = gson.fromJson(settings.getMetadata(), SettingsMetadataModel.class);
        // A missing admin row or a null value both mean analytics are on; only a stored false
        // turns them off.
        return settingsMetadataModel.getAddAnalytics() == null || settingsMetadataModel.getAddAnalytics();

    }
}
