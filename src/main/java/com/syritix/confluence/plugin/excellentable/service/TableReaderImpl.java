/*
 * Implements TableReader by delegating to ExcellentableDataService. Before fetching mail items, it
 * translates a legacy all-digit id into its mapped UUID when a mapping exists.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.comments.model.CommentMailReqProp;
import com.syritix.confluence.plugin.excellentable.dao.ExcellentableDataService;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TableReaderImpl implements TableReader {

    private static final Logger log = LoggerFactory.getLogger(TableReaderImpl.class);

    private final ExcellentableDataService excellentableDataService;

    @Inject
    public TableReaderImpl(ExcellentableDataService excellentableDataService) {
        this.excellentableDataService = excellentableDataService;
    }

    @Override
    public String getExcellentableUuid(String key) {
        // A digit-only key such as "42" is looked up as integer 42. A digit string beyond int
        // range, such as 3000000000, makes parseInt throw NumberFormatException.
        if (TableReader.isPreUuidIntegerExcId(key)) {
            String tempKey = excellentableDataService.getExcellentableUuidForIntegerId(Integer.parseInt(key));

            log.debug("Legacy Integer ExcId found: {}, trying to find the mapped UUID ExcId :{} ", key, tempKey);

            // Falls back to the original key when the mapping is null or empty, so callers always
            // get a non-null id back for a non-null input.
            key = StringUtils.isEmpty(tempKey) ? key : tempKey;
        }

        return key;
    }

    @Override
    public CommentMailReqProp getMailItems(String excId) {
        excId = getExcellentableUuid(excId);

        // The flag is computed after resolution, so it is true only when no UUID was found and the
        // id is still all digits.
        boolean isPreUuid = TableReader.isPreUuidIntegerExcId(excId);

        return excellentableDataService.getMailItems(excId, isPreUuid);
    }

    @Override
    public long getContentEntityId(String excId, boolean isPreUuid) {
        return excellentableDataService.getContentEntityId(excId, isPreUuid);
    }

    @Override
    public boolean isExcNameDuplicate(String excId, boolean isPreUuid, long contentEntityId, String excName) {
        return excellentableDataService.isExcNameDuplicate(excId, isPreUuid, contentEntityId, excName);
    }
}
