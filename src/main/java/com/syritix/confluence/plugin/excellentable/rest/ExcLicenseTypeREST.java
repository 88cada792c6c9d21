/*
 * Reports over REST whether the host runs under a Data Center or a Server license, as a single
 * JSON property named hostType read from the host license information.
 */
package com.syritix.confluence.plugin.excellentable.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.google.gson.JsonObject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/host/type")
@Component
public class ExcLicenseTypeREST {
	private final HostLicenseInformation hostLicenseInformation;
	
	@Autowired
	public ExcLicenseTypeREST(@ComponentImport HostLicenseInformation hostLicenseInformation) {
		this.hostLicenseInformation = hostLicenseInformation;
	}
	
	@GET
	@Produces("application/json")
	public Response getLicenceInfo() {
	    JsonObject response = new JsonObject();
		// Any host that is not Data Center is reported as Server, giving {"hostType":"Server"}.
		if(hostLicenseInformation.isDataCenter()) {
			response.addProperty("hostType", HostType.Data_Center.toString());
		}
		else {
			response.addProperty("hostType", HostType.Server.toString());
		}
	    return Response.ok(response.toString()).build();
	}

	private enum HostType {
		Server,
		Data_Center;

		/**
		 * Gives the label sent to clients: Data_Center becomes "Data Center" with a space, and
		 * every other constant keeps its enum name.
		 */
		@Override
		public String toString() {
			switch (this) {
				case Data_Center: return "Data Center";
				default: return name();
			}
		}
	}
}
