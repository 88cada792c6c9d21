package com.syritix.confluence.plugin.excellentable.settings.dao;

import com.syritix.confluence.plugin.excellentable.settings.model.SettingsModel;

import javax.annotation.Nullable;

/**
 * AddOn Settings Dao
 *
 */
public interface SettingsDao {

    /**
     * Level name, matched case-insensitively; this level has a single row whatever key is given.
     */
    String ADMIN = "admin";

    /**
     * Save or update the Settings
     *
     * @param level
     * @param key
     * @param data
     * @return
     */
    String saveOrUpdateData(String level, String key, String data);

    /**
     * Get Settings Data by its key and level
     *
     * @param level
     * @param key
     * @return
     */
    @Nullable
    SettingsModel getData(String level, String key);
}
