/*
 * Target format of an export; under PDF, each sheet after the first starts on a new page.
 */
package com.syritix.service.excellentable.exc_io.model;

public enum ExportOutputType {
    HTML,
    PDF
}
