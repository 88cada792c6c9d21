/*
 * Turns an Excellentable JSON entity into an HTML document for export.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.service.excellentable.exc_io.model.ExportOutputType;

import java.net.URL;

import javax.annotation.Nullable;

public interface HtmlParserService {

    /**
     * May return null when no HTML is produced.
     */
    @Nullable
    public String getHtmlExport(String entity, Boolean isEvaluation, String evalMessage, Boolean includeImages, URL baseUrl, ExportOutputType outputType, String excellentableId);

    /**
     * Variant for callers that need a string to display in every case.
     */
    public String getHtmlExportNotNull( String entity, Boolean isEvaluation, String evalMessage, Boolean includeImages, URL baseUrl, ExportOutputType outputType, String excellentableId);
}
