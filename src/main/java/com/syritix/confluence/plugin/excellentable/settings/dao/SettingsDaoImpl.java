/*
 * Reads and writes settings rows through Active Objects, keyed by level and key. Both methods turn
 * a "table" key into the stored table UUID through TableReader. For the admin level they query by
 * level alone, and they use the first row returned. Saving creates a row when no row matches;
 * otherwise it overwrites the metadata and update stamps of the existing row.
 */
package com.syritix.confluence.plugin.excellentable.settings.dao;

import com.syritix.confluence.plugin.excellentable.service.TableReader;
import com.syritix.confluence.plugin.excellentable.settings.ao.Settings;
import com.syritix.confluence.plugin.excellentable.settings.model.SettingsModel;
import com.syritix.confluence.plugin.excellentable.user.UserInfoService;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.UUID;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SettingsDaoImpl implements SettingsDao {

    @Autowired
    private ActiveObjects ao;

    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private TableReader tableReader;

    @Override
    public String saveOrUpdateData(String level, String key, String data) {

        String message = "Settings Saved Successfully";

        Settings setting;
        Settings[] settings = null;
        // Table keys are stored as the UUID returned by TableReader, so the incoming key is
        // converted the same way before the query.
        String storedKey = "table".equalsIgnoreCase(level) ? tableReader.getExcellentableUuid(key) : key;
        if (ADMIN.equalsIgnoreCase(level)) {
            // The admin row is matched by level only, because it is created with a random UUID key
            // that no caller knows.
            settings = ao.executeInTransaction(() -> ao.find(Settings.class, Query.select().where("USER_LEVEL = ?", level)));

        } else {
            settings = ao.executeInTransaction(() -> ao.find(Settings.class, Query.select().where("USER_LEVEL = ? and KEY = ?", level, storedKey)));
        }
        // No match means a new row. Creator and created are set only here, so later saves keep the
        // original values.
        if (settings == null || settings.length == 0) {
            setting = ao.create(Settings.class);
            setting.setUserLevel(level);
            if (ADMIN.equalsIgnoreCase(level)) {
                setting.setKey(UUID.randomUUID().toString());
            } else if ("table".equalsIgnoreCase(level)) {
                setting.setKey(tableReader.getExcellentableUuid(key));
            } else {
                setting.setKey(key);
            }
            setting.setCreator(userInfoService.getUserFullName());
            setting.setCreated(new java.util.Date());
        } else {
            // If several rows match, only the first one returned is updated.
            setting = settings[0];
            message = "Settings Updated Successfully";
        }
        // Both paths reach this point, so metadata and update stamps are written for new and
        // existing rows before the single save call persists the row.
        setting.setMetadata(data);
        setting.setUpdater(userInfoService.getUserFullName());
        setting.setUpdated(new java.util.Date());
        setting.save();

        return message;
    }

    @Override
    public SettingsModel getData(String level, String key) {
        Settings[] settings;
        // Mirrors the key handling in saveOrUpdateData, so reads find the rows written there.
        String storedKey = "table".equalsIgnoreCase(level) ? tableReader.getExcellentableUuid(key) : key;
        if (ADMIN.equalsIgnoreCase(level)) {
            settings = ao.executeInTransaction(() -> ao.find(Settings.class, Query.select().where("USER_LEVEL = ?", level)));

        } else {
            settings = ao.executeInTransaction(() -> ao.find(Settings.class, Query.select().where("USER_LEVEL = ? and KEY = ?", level, storedKey)));
        }

        // Copies the first matching row into a detached SettingsModel.
        if (settings != null && settings.length > 0) {
            Settings setting = settings[0];
            SettingsModel model = new SettingsModel();
            model.setMetadata(setting.getMetadata());
            model.setLevel(setting.getUserLevel());
            model.setKey(setting.getKey());
            model.setCreator(setting.getCreator());
            model.setCreated(setting.getCreated());
            model.setUpdater(setting.getUpdater());
            model.setUpdated(setting.getUpdated());
            return model;
        } else {
            // Null means nothing is stored for this level and key; SettingsResource relies on this
            // to fall back to a broader level.
            return null;
        }

    }
}
