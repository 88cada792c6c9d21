/*
 * Implements TableWriter by passing renames straight to ExcellentableDataService. Unlike
 * TableReaderImpl, it does not resolve legacy ids, so the caller must pass an isPreUuid flag that
 * matches the id.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.dao.ExcellentableDataService;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service
public class TableWriterImpl implements TableWriter {
    private final ExcellentableDataService excellentableDataService;

    @Inject
    public TableWriterImpl(ExcellentableDataService excellentableDataService) {
        this.excellentableDataService = excellentableDataService;
    }

    @Override
    public void updateExcName(String excId, boolean isPreUuid, String excName) {
        excellentableDataService.updateExcName(excId, isPreUuid, excName);
    }
}
