// Stand-in for Confluence's REST ServiceExceptionMapper, written for this project (not the real Atlassian API).
package com.atlassian.confluence.rest.api.exception;

import com.google.gson.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** JAX-RS errors keep their response; any other exception becomes a 500 with a JSON message. */
public abstract class ServiceExceptionMapper implements ExceptionMapper<Exception> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceExceptionMapper.class);

    protected abstract void _annotateThisClassWithProvider();

    @Override
    public Response toResponse(Exception exception) {
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        LOGGER.error("REST call failed", exception);
        JsonObject body = new JsonObject();
        body.addProperty("statusCode", 500);
        body.addProperty("message", String.valueOf(exception.getMessage()));
        return Response.serverError().type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }
}
