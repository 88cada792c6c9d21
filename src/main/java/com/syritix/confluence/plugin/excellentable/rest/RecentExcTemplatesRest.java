/*
 * Serves recently used templates for a user, for a space, or globally, and each response pairs the
 * license status from the license check service with a list of template ids and display names.
 * Each endpoint loads its Active Objects rows inside a transaction and reads only the first
 * record. It hands that record's comma-separated id string to processTemplates, which resolves
 * each id to a translated name through a bundled properties file and the I18n resolver.
 */
package com.syritix.confluence.plugin.excellentable.rest;

import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplates;
import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplatesGlobal;
import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplatesSpace;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.service.ExcLicenseCheckService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/recent")
@Component
public class RecentExcTemplatesRest {
	@Autowired
	private final ActiveObjects ao;
	@Autowired
	private final ExcLicenseCheckService excLicenseCheckService;
	@Autowired
	private final I18nResolver i18nResolver;

	@Autowired
	public RecentExcTemplatesRest(@ComponentImport ActiveObjects ao, ExcLicenseCheckService excLicenseCheckService,
								  @ComponentImport I18nResolver i18nResolver) {
		this.ao = ao;
		this.excLicenseCheckService = excLicenseCheckService;
		this.i18nResolver = i18nResolver;
	}


	@GET
	@Produces("application/json")
	@Path("/templates/{userId}")
	public Response getRecentTemplatesForUser(@PathParam("userId") final String userId) {
		JsonObject response = new JsonObject();
		response.add("licenseStatus", excLicenseCheckService.getLicenceStatus());

		// USER_ID is bound as a query parameter, and only the first matching row is read. When no
		// row matches, recentTemplates is sent as an empty array.
		RecentExcTemplates[] record = ao.executeInTransaction(() -> ao.find(RecentExcTemplates.class, Query.select().where("USER_ID = ?", userId)));

		JsonArray templateArray = new JsonArray();
		if(record != null && record.length >= 1) {
			processTemplates(record[0].getRecentExcTemplates(), templateArray);
		}
		response.add("recentTemplates", templateArray);
		return Response.ok(response.toString()).build();
	}


	@GET
	@Produces("application/json")
	@Path("/templates/space/{spaceId}")
	public Response getRecentTemplatesForSpace(@PathParam("spaceId") final String spaceId) {
		JsonObject response = new JsonObject();
		response.add("licenseStatus", excLicenseCheckService.getLicenceStatus());

		// Same lookup as for users, keyed by the SPACE_ID column of the space-scoped table.
		RecentExcTemplatesSpace[] record = ao.executeInTransaction(() -> ao.find(RecentExcTemplatesSpace.class, Query.select().where("SPACE_ID = ?", spaceId)));

		JsonArray templateArray = new JsonArray();
		if(record != null && record.length >= 1) {
			processTemplates(record[0].getRecentExcTemplates(), templateArray);
		}
		response.add("recentTemplates", templateArray);
		return Response.ok(response.toString()).build();
	}


	@GET
	@Produces("application/json")
	@Path("/templates")
	public Response getRecentTemplates(@PathParam("userId") final String userId) {
		JsonObject response = new JsonObject();
		response.add("licenseStatus", excLicenseCheckService.getLicenceStatus());

		// The global table is read without a filter, and its first row, in the order find returns
		// it, supplies the list.
		RecentExcTemplatesGlobal[] record = ao.executeInTransaction(() -> ao.find(RecentExcTemplatesGlobal.class));

		JsonArray templateArray = new JsonArray();
		if(record != null && record.length >= 1) {
			processTemplates(record[0].getRecentExcTemplates(), templateArray);
		}
		response.add("recentTemplates", templateArray);
		return Response.ok(response.toString()).build();
	}

	/**
	 * Appends one object per id to templateArray, keeping the stored order; a null string adds no
	 * entries.
	 */
	private void processTemplates(String templateString, JsonArray templateArray) {
		String[] templates;
		if(templateString == null) {
			templates = new String[0];
		}
		else {
			// For example, "a,b" splits into the two ids a and b, while an empty string split this
			// way yields one empty id.
			templates = templateString.split(",");
		}

		Properties prop = new Properties();
		// This file maps each template id to an I18n key, which i18nResolver turns into the
		// display text.
		String propFileName = "properties/template-names.properties";
		try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(propFileName)) {
			prop.load(inputStream);
		} catch (IOException e) {
			Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error reading from properties file.").build();
		}

		for(int i = 0; i < templates.length; i++) {
			JsonObject template = new JsonObject();
			template.addProperty("templateId", templates[i]);
			// The id is first looked up in the properties, and the resulting key is then resolved;
			// an id absent from the file passes a null key to the resolver.
			template.addProperty("templateName", i18nResolver.getText(prop.getProperty(templates[i])));
			templateArray.add(template);
		}
	}
}
