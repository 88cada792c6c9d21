package com.syritix.confluence.plugin.excellentable.rest;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

/**
 * Defines an exception mapping. 
 */
@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {

    /**
     * All exception mapping is inherited from ServiceExceptionMapper, and this subclass adds no
     * mapping of its own.
     */
    @Override
    protected void _annotateThisClassWithProvider() {
        // DON'T FORGET TO NOT ADD ANYTHING IN THIS METHOD
        // IT'S JUST A DUMMY SO THAT IT'S DISCOVERED AS A PROVIDER
    }

}
