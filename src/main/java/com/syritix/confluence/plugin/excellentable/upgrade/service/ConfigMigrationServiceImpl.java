/*
 * Moves the plugin's stored configuration rows onto UUIDs by handing them to a UuidMigrateAgent,
 * with one method pair per table. The no-argument form of each pair uses the injected
 * ActiveObjects, and the other form works on whichever ActiveObjects it is given. Each migration
 * loads the whole table to count rows that lack a UUID, streams the table through the agent, and
 * reports that count with a message and status in a ServiceResponse. Collaborator rows need the
 * UUID of their excellentable, so that method builds an ID-to-UUID map first. Exceptions are
 * turned into a "Failure" response instead of propagating.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.util.UuidMigrateAgent;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class ConfigMigrationServiceImpl implements ConfigMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigMigrationService.class);

    /**
     * Injected store used only by the no-argument methods; in each overload the parameter of the
     * same name shadows it.
     */
    private ActiveObjects ao;

    @Autowired
    public ConfigMigrationServiceImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ServiceResponse<Integer> migrateWhatsNew() {
        return migrateWhatsNew(ao);
    }

    /**
     * Rows with a null UUID are counted before migrating, so the result is the number that lacked
     * one: 10 rows with 3 null UUIDs gives 3. Unlike the other tables, the stream pass runs
     * whenever the table has any rows, so rows that already have a UUID also reach the agent. An
     * empty table, or one where no row has a null UUID, returns 0 with "Not Required".
     */
    @Override
    public ServiceResponse<Integer> migrateWhatsNew(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            WhatsNewDB_V0[] whatsNewDB = ao.find(WhatsNewDB_V0.class);
            int count = whatsNewDB.length;
            Long migCount = Arrays.stream(whatsNewDB).filter(each -> each.getUUID() == null).count();
            if (count > 0) {
                LOGGER.info("WhatsNew Migraiton Started");
                ao.stream(WhatsNewDB_V0.class, entity -> {
                    // The streamed entity only supplies the ID; the agent receives the row as
                    // loaded by ao.get.
                    migrateAgent.migrate(ao.get(WhatsNewDB_V0.class, entity.getID()));
                });
                LOGGER.info("WhatsNew Migraiton Completed, count : " + migCount + ", out of total : " + count);
                if (migCount > 0L) {
                    return new ServiceResponse<Integer>(migCount.intValue(), "Success", "Success");
                } else {
                    LOGGER.info("WhatsNew Migraiton Not Required, count : " + migCount + ", out of total : " + count);
                    return new ServiceResponse<Integer>(0, "Not Required", "Success");
                }
            }else{
                LOGGER.info("WhatsNew Migraiton Not Required, count : " + migCount + ", out of total : " + count);
                return new ServiceResponse<Integer>(0, "Not Required", "Success");
            }
        } catch (Exception e) {
            LOGGER.info("WhatsNew Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

    @Override
    public ServiceResponse<Integer> migrateLicenseCheck() {
        return migrateLicenseCheck(ao);
    }

    /**
     * Follows migrateWhatsNew, but the stream pass runs only when at least one row has a null
     * UUID; otherwise nothing is touched and 0 with "Not Required" is returned.
     */
    @Override
    public ServiceResponse<Integer> migrateLicenseCheck(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            ExcLicenseCheck_V0[] excLicenseCheck = (ExcLicenseCheck_V0[]) ao.find(ExcLicenseCheck_V0.class);
            Long migCount = Arrays.stream(excLicenseCheck).filter(each -> each.getUUID() == null).count();
            int count = excLicenseCheck.length;
            // migCount is taken before the pass, so it counts rows expected to gain a UUID, not a
            // result reported back by the agent.
            if (migCount > 0L) {
                LOGGER.info("Excellentable License Check Migraiton Started");
                ao.stream(ExcLicenseCheck_V0.class, entity -> {
                    ExcLicenseCheck_V0 excLicense = (ExcLicenseCheck_V0) entity;
                    migrateAgent.migrate((ExcLicenseCheck_V0) ao.get(ExcLicenseCheck_V0.class, excLicense.getID()));
                });

                LOGGER.info("Excellentable License Check Migraiton Completed, count : " + migCount + ", out of total : "
                        + count);

                return new ServiceResponse<Integer>(migCount.intValue(), "Success", "Success");
            }
            LOGGER.info("Excellentable License Check Migraiton Not Required, count : " + migCount + ", out of total : "
                    + count);
            return new ServiceResponse<Integer>(0, "Not Required", "Success");
        } catch (Exception e) {
            LOGGER.info("WhatsNew Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

    @Override
    public ServiceResponse<Integer> migrateLiveEditRegister() {
        return migrateLiveEditRegister(ao);
    }

    /**
     * Same shape as migrateLicenseCheck, for the live-edit register table: a pass runs only when
     * some row has a null UUID, and that count is returned.
     */
    @Override
    public ServiceResponse<Integer> migrateLiveEditRegister(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            LiveEditRegisterDB_V0[] liveEditRegisterDB = ao
                    .find(LiveEditRegisterDB_V0.class);
            Long migCount = Arrays.stream(liveEditRegisterDB).filter(each -> each.getUUID() == null).count();
            int count = liveEditRegisterDB.length;
            if (migCount > 0L) {
                LOGGER.info("Live Edit Register Migraiton Started");
                ao.stream(LiveEditRegisterDB_V0.class, entity -> {
                    migrateAgent.migrate(ao.get(LiveEditRegisterDB_V0.class, entity.getID()));
                });

                LOGGER.info("Live Edit Register Migraiton Completed, count : " + migCount + ", out of total : " + count);

                return new ServiceResponse<Integer>(migCount.intValue(), "Success", "Success");
            }
            LOGGER.info("Live Edit Register Migraiton Not Required, count : " + migCount + ", out of total : " + count);
            return new ServiceResponse<Integer>(0, "Not Required", "Success");
        } catch (Exception e) {
            LOGGER.info("WhatsNew Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

    @Override
    public ServiceResponse<Integer> migratePluginVersion() {
        return migratePluginVersion(ao);
    }

    /**
     * Same pattern as migrateLicenseCheck, applied to the plugin version table.
     */
    @Override
    public ServiceResponse<Integer> migratePluginVersion(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            PluginVersion_V0[] pluginVersion = ao.find(PluginVersion_V0.class);
            Long migCount = Arrays.stream(pluginVersion).filter(each -> each.getUUID() == null).count();
            int count = pluginVersion.length;
            if (migCount > 0L) {
                LOGGER.info("Plugin Version Migraiton Started");
                ao.stream(PluginVersion_V0.class, entity -> {
                    migrateAgent.migrate(ao.get(PluginVersion_V0.class, entity.getID()));
                });

                LOGGER.info("Plugin Version Migraiton Completed, count : " + migCount + ", out of total : " + count);

                return new ServiceResponse<Integer>(migCount.intValue(), "Success", "Success");
            }
            LOGGER.info("Plugin Version Migraiton Not Required, count : " + migCount + ", out of total : " + count);
            return new ServiceResponse<Integer>(0, "Not Required", "Success");
        } catch (Exception e) {
            LOGGER.info("WhatsNew Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

    @Override
    public ServiceResponse<Integer> migrateLiveEditConfig() {
        return migrateLiveEditConfig(ao);
    }

    /**
     * Same pattern as migrateLicenseCheck, applied to the live-edit config table.
     */
    @Override
    public ServiceResponse<Integer> migrateLiveEditConfig(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            LiveEditConfigDB_V0[] multieditSettingsDb = ao
                    .find(LiveEditConfigDB_V0.class);
            Long migCount = Arrays.stream(multieditSettingsDb).filter(each -> each.getUUID() == null).count();
            int count = multieditSettingsDb.length;
            if (migCount > 0L) {
                LOGGER.info("Live Edit Config Migraiton Started");
                ao.stream(LiveEditConfigDB_V0.class, entity -> {
                    migrateAgent.migrate(ao.get(LiveEditConfigDB_V0.class, entity.getID()));
                });

                LOGGER.info("Live Edit Config Migraiton Completed, count : " + migCount + ", out of total : " + count);

                return new ServiceResponse<Integer>(migCount.intValue(), "Success", "Success");
            }
            LOGGER.info("Live Edit Config Migraiton Not Required, count : " + migCount + ", out of total : " + count);
            return new ServiceResponse<Integer>(0, "Not Required", "Success");
        } catch (Exception e) {
            LOGGER.info("WhatsNew Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

    @Override
    public ServiceResponse<Integer> migrateCollaboratorDB() {
        return migrateCollaboratorDB(ao);
    }

    /**
     * Collaborator rows are migrated together with their excellentable's UUID, so excellentables
     * must already carry UUIDs for this to succeed. A row counts as unmigrated when its UUID is
     * null, empty or only whitespace (StringUtils.hasText), a wider test than the null check used
     * for the other tables.
     */
    @Override
    public ServiceResponse<Integer> migrateCollaboratorDB(ActiveObjects ao) {
        try {
            UuidMigrateAgent migrateAgent = new UuidMigrateAgent(ao);
            CollaboratorDB_V0[] collaboratorDB = ao
                    .find(CollaboratorDB_V0.class);
            List<CollaboratorDB_V0> collaboratorDBList = Arrays.stream(collaboratorDB)
                    .filter(each -> !StringUtils.hasText(each.getUUID()))
                    .collect(Collectors.toList());
            // Excellentable ID -> UUID, for every excellentable referenced by an unmigrated collaborator
            Map<Integer, String> excMapping = collaboratorDBList.stream().map(each -> {
                // One query per unmigrated collaborator fetches its excellentable by ID; a missing
                // row yields null and is dropped, as is any excellentable whose UUID has no text.
                ExcellentableDB_V0[] exc = ao.find(ExcellentableDB_V0.class, Query.select()
                        .where("ID = ?", each.getExcID()));
                // Several collaborators can point to one excellentable; two rows with excID 5 both
                // produce key 5. The merge function keeps the first value, where a plain toMap
                // would throw IllegalStateException on the duplicate key.
                return exc.length > 0 ? exc[0] : null;
            }).filter(each -> each != null && StringUtils.hasText(each.getUUID()))
                    .collect(Collectors.toMap(ExcellentableDB_V0::getID, ExcellentableDB_V0::getUUID,
                            (first, second) -> first));
            // With no unmigrated collaborators the map is empty too, so this returns 0 with "Not
            // Required" without touching the table.
            if(CollectionUtils.isEmpty(collaboratorDBList)){
                return new ServiceResponse<Integer>(0, "Not Required", "Success");
            }
            // If collaborators need migration but none of their excellentables has a UUID yet,
            // nothing is migrated and the Failure response asks for the excellentable migration to
            // be rerun first.
            if(!CollectionUtils.isEmpty(excMapping)) {
                // Every collaborator row is streamed, not only the unmigrated ones. Each gets the
                // mapped UUID for its excID, or null when that excellentable is not in the map.
                ao.stream(CollaboratorDB_V0.class, entity -> {
                    CollaboratorDB_V0 cDb = entity;
                    migrateAgent.migrate(cDb, excMapping.get(cDb.getExcID()));
                });

                // The count is the unmigrated collaborators found before the pass: 4 rows without
                // UUID text out of 10 gives 4.
                int count = collaboratorDBList.size();
                LOGGER.info("Collaborator DB Migraiton Completed, count : " + count);

                return new ServiceResponse<Integer>(count, "Success", "Success");
            }else{
                LOGGER.error("Miration was not completed succesfully, rerun Excellentable migration and try again");
                return new ServiceResponse<Integer>(0, "Miration was not completed succesfully, rerun Excellentable migration and try again", "Failure");

            }
        } catch (Exception e) {
            LOGGER.info("Collaborator DB Migraiton Failed : " + e.getMessage());
            return new ServiceResponse<Integer>(0, e.getMessage(), "Failure");
        }
    }

}
