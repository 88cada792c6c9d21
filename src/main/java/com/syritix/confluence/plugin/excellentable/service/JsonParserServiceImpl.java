/*
 * Exports Excellentable tables and their edit history to JSON files, one file per space.
 * getSpaceTablesJson and getSpaceHistoryJson each stream every ExcellentableDB row to collect the
 * space keys. They read a Confluence id from LiveEditConfigDB, build one export model per space
 * with getExcSpaceExportModel or getExcHistorySpaceExportModel, and pass it to createJsonFile to
 * serialize. Both models carry the same header fields: Confluence version, plugin version, export
 * time, current username and an export type tag.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.io.model.EditHistoryModel;
import com.syritix.confluence.plugin.excellentable.io.model.ExcHistorySpaceExportModel;
import com.syritix.confluence.plugin.excellentable.io.model.ExcSpaceExportModel;
import com.syritix.confluence.plugin.excellentable.io.model.ExcellentableModel;
import com.syritix.confluence.plugin.excellentable.io.model.History;
import com.syritix.confluence.plugin.excellentable.io.model.SpaceExportModel;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A service to export the Excellentable tables and their edit history of each space to JSON files
 */
@Component
public class JsonParserServiceImpl implements JsonParserService {

	private final PluginAccessor pluginAccessor;
	private final ActiveObjects activeObjects;
	/**
	 * The %s is filled with the space key in createJsonFile, so space DEV yields
	 * ExcTables_DEV.json.
	 */
	private static String ExcTablesFileName = "ExcTables_%s.json";
	/**
	 * Formatted the same way as the tables name, so space DEV yields ExcHistory_DEV.json.
	 */
	private static String ExcHistoryFileName = "ExcHistory_%s.json";
	/**
	 * Written as the export creator when no user is logged in; see getCurrentUsername.
	 */
	private final String ANONYMOUS = "Anonymous";
	private static final Logger LOGGER = LoggerFactory.getLogger(JsonParserServiceImpl.class);
	/**
	 * Export type tags that tell a tables export apart from a versions export inside the JSON
	 * header.
	 */
	private static final String EXC_EXPORT_TYPE_TABLES = "tables";
	private static final String EXC_EXPORT_TYPE_VERSIONS = "versions";
	/**
	 * Key used with pluginAccessor to read the installed plugin's version for the export header.
	 */
	private static final String EXC_PLUGIN_KEY = "Syritix.Excellentable";

	/**
	 * Creates the export service.
	 * 
	 * @param pluginAccessor A Confluence specific parameter used for obtaining plugin information
	 * @param activeObjects An instance of ActiveObjects to be utilized for the service
	 */
	@Autowired
	public JsonParserServiceImpl(@ComponentImport PluginAccessor pluginAccessor, @ComponentImport ActiveObjects activeObjects) {
		this.pluginAccessor = pluginAccessor;
		this.activeObjects = activeObjects;
	}

	@Override
	public void getSpaceTablesJson(String path, String user) {
		// The set holds each space key once, so a space with many tables still gets a single file.
		Set<String> spacesWithExcTables = new HashSet<>();
		activeObjects.stream(ExcellentableDB.class, entity -> {
			spacesWithExcTables.add(entity.getSpaceKey());
		});

		// serializeNulls keeps null fields as JSON null instead of dropping them, so every file
		// has the same keys.
		Gson gson = new GsonBuilder().serializeNulls().create();
		String confluenceId = null;
		LiveEditConfigDB liveEditConfigDB[] = activeObjects.find(LiveEditConfigDB.class);
		// The id is set only when exactly one config row exists; zero or several rows leave it
		// null in the export.
		if (liveEditConfigDB.length == 1)
			confluenceId = liveEditConfigDB[0].getConfluenceId();
		// Effectively final copy, needed because the lambda below cannot capture confluenceId,
		// which is reassigned.
		final String confluenceId2 = confluenceId;
		// Spaces are written one after another; an UncheckedIOException from createJsonFile ends
		// the loop, so later spaces get no file.
		spacesWithExcTables.forEach(spaceKey -> {
			//Creating a model object
			ExcSpaceExportModel excSpaceExportModel = getExcSpaceExportModel(confluenceId2, spaceKey);
			//Creating and writing to the JSON file
			createJsonFile(path, gson, spaceKey, excSpaceExportModel, ExcTablesFileName);
		});
	}
	
	
	/**
	 * Builds the tables export for one space: header fields first, then one ExcellentableModel per
	 * row whose SPACE_KEY matches.
	 */
	public ExcSpaceExportModel getExcSpaceExportModel(String confluenceId,String spaceKey){
		ExcSpaceExportModel  excSpaceExportModel  = new ExcSpaceExportModel();
		excSpaceExportModel.setConfluenceVersion(GeneralUtil.getVersionNumber());
		excSpaceExportModel.setExcVersion(pluginAccessor.getPlugin(EXC_PLUGIN_KEY).getPluginInformation().getVersion());
		// Export time in epoch milliseconds.
		excSpaceExportModel.setExportCreated(new Date().getTime());
		excSpaceExportModel.setExportCreator(getCurrentUsername());
		excSpaceExportModel.setExportType(EXC_EXPORT_TYPE_TABLES);
		excSpaceExportModel.setSpaceKey(spaceKey);
		excSpaceExportModel.setConfluenceId(confluenceId);

		List<ExcellentableModel> excellentableModels = new ArrayList<>();
		//Create the models 
		ExcellentableDB tables[] = activeObjects.find(ExcellentableDB.class, Query.select().where("SPACE_KEY = ?", spaceKey));
		// distinct drops entities that are equal under their equals method before models are
		// built.
		Arrays.stream(tables).distinct().forEach(table -> {
			ExcellentableModel model = new ExcellentableModel();
			model.setContentEntityId(table.getContentEntityId());
			model.setContentType(table.getContentType());
			// A missing date becomes -1 rather than null, so consumers see -1 as "unknown".
			model.setCreated(table.getCreated() != null ? table.getCreated().getTime() : -1L);
			model.setCreator(table.getCreator());
			model.setUpdated(table.getUpdated() != null ? table.getUpdated().getTime() : -1L);
			model.setUpdater(table.getUpdater());
			// The table's ID is exported as its uuid, and the history export uses the same value
			// as tableUuid.
			model.setExcUuid(table.getID());
			// The action value is exported as the isDeleted flag.
			model.setIsDeleted(table.getAction());
			model.setMetadata(table.getMetaData());
			excellentableModels.add(model);
		});
		excSpaceExportModel.setExcObjects(excellentableModels);		
		return excSpaceExportModel;
	}

	@Override
	public void getSpaceHistoryJson(String path, String user) {
		Set<String> spacesWithExcTables = new HashSet<>();
		activeObjects.stream(ExcellentableDB.class, entity -> {
			spacesWithExcTables.add(entity.getSpaceKey());
		});

		Gson gson = new GsonBuilder().serializeNulls().create();
		String confluenceId = null;
		LiveEditConfigDB liveEditConfigDB[] = activeObjects.find(LiveEditConfigDB.class);
		if (liveEditConfigDB.length == 1)
			confluenceId = liveEditConfigDB[0].getConfluenceId();
		final String confluenceId2 = confluenceId;
		spacesWithExcTables.forEach(spaceKey -> {
			//Creating a model object
			ExcHistorySpaceExportModel excHistorySpaceExportModel = getExcHistorySpaceExportModel(confluenceId2, spaceKey);
			//Creating and writing to the JSON file
			createJsonFile(path, gson, spaceKey, excHistorySpaceExportModel, ExcHistoryFileName);
		});

	}
	
	/**
	 * Builds the versions export for one space: for each table in the space, it fetches the
	 * EditHistoryDB rows whose TABLE_DBID equals the table ID. It groups them under one
	 * EditHistoryModel.
	 */
	public ExcHistorySpaceExportModel getExcHistorySpaceExportModel(String confluenceId,String spaceKey){
		ExcHistorySpaceExportModel  excHistorySpaceExportModel  = new ExcHistorySpaceExportModel();
		excHistorySpaceExportModel.setConfluenceVersion(GeneralUtil.getVersionNumber());
		excHistorySpaceExportModel.setExcVersion(pluginAccessor.getPlugin(EXC_PLUGIN_KEY).getPluginInformation().getVersion());
		excHistorySpaceExportModel.setExportCreated(new Date().getTime());
		excHistorySpaceExportModel.setExportCreator(getCurrentUsername());
		excHistorySpaceExportModel.setExportType(EXC_EXPORT_TYPE_VERSIONS);
		excHistorySpaceExportModel.setSpaceKey(spaceKey);
		excHistorySpaceExportModel.setConfluenceId(confluenceId);
		List<EditHistoryModel> ehms = new ArrayList<>();
		// Retrieve data from Excellentable DB
		ExcellentableDB tables[] = activeObjects.find(ExcellentableDB.class, Query.select().where("SPACE_KEY = ?", spaceKey));
		Arrays.stream(tables).distinct().forEach(table -> {
			// Now, retrieve data from EditHistory DB belonging to any excellentable from this space
			EditHistoryDB history[] = activeObjects.find(EditHistoryDB.class, "TABLE_DBID = ? ", table.getID());
			// Tables with no history rows are left out, so excVersions can be an empty list.
			if (ArrayUtils.isNotEmpty(history)) {
				EditHistoryModel ehm = new EditHistoryModel();
				ehm.setTableUuid(table.getID());
				List<History> histories = new ArrayList<>();
				Arrays.stream(history).forEach(each -> {
					History h = new History();
					h.setComment(each.getComment());
					// Same -1 marker for a missing creation date as in the tables export.
					h.setCreated(each.getCreated() != null ? each.getCreated().getTime() : -1L);
					h.setCreator(each.getCreator());
					h.setIsDeleted(each.getAction());
					h.setMetadata(each.getBody());
					h.setVersionNumber(each.getVersion());
					h.setVersionUuid(each.getID());

					histories.add(h);	
				});
				ehm.setVersionInfo(histories);
				ehms.add(ehm);
			}		
		});
		excHistorySpaceExportModel.setExcVersions(ehms);
		return excHistorySpaceExportModel;
	}

	/**
	 * Creates JSON document and saves it to the specified path
	 * 
	 * @param path      The path that will be used to save the generated JSON file
	 * @param gson      The object that will be used for serialization and creation of the JSON file
	 * @param spaceKey  The space key of the space
	 * @param model     The model from which JSON file will be created 
	 * @param fileName  The name of the JSON file 
	 */
	private void createJsonFile(String path, Gson gson, String spaceKey, SpaceExportModel model,
			String fileName) {
		// With path /tmp/exp and space DEV this writes /tmp/exp/ExcHistory_DEV.json. FileWriter is
		// opened without append, so an existing file is replaced, and try-with-resources closes it
		// even when serialization fails.
		try (FileWriter writer = new FileWriter(path + File.separatorChar + String.format(fileName, spaceKey))) {
			gson.toJson(model, writer);
		}
		catch(IOException e) {
			LOGGER.error("IOException occurred while creating the JSON file for export", e);
			// Rethrown unchecked so the failure can leave the forEach lambda in the callers.
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Returns "Anonymous" when no user is authenticated, otherwise the user's name.
	 */
	private String getCurrentUsername() {
		return AuthenticatedUserThreadLocal.isAnonymousUser() ? ANONYMOUS
				: AuthenticatedUserThreadLocal.get().getName();
	}

}
