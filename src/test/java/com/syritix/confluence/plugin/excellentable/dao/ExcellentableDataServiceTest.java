package com.syritix.confluence.plugin.excellentable.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syritix.confluence.plugin.excellentable.TestHost;
import com.syritix.confluence.plugin.excellentable.comments.model.CommentMailReqProp;

import org.junit.jupiter.api.Test;

public class ExcellentableDataServiceTest {

    /** Tables u-a, u-b (legacy 1, 2) on page 100 in DEV, u-c on page 101 in FIN (bob views, nobody else edits), u-d without page. */
    public static final String SEED = """
            {"users": [{"name": "admin", "key": "k-admin", "password": "admin", "admin": true},
              {"name": "bob", "key": "k-bob", "password": "bob"}, {"name": "carol", "key": "k-carol", "password": "carol"}],
             "spaces": [{"key": "DEV", "name": "Dev"}, {"key": "FIN", "name": "Fin", "viewers": ["bob"], "editors": []}],
             "pages": [{"id": 100, "title": "A", "space": "DEV", "creator": "bob", "versions": ["<p/>"]},
              {"id": 101, "title": "B", "space": "FIN", "creator": "bob", "versions": ["<p/>"]}],
             "sql": ["INSERT INTO EXCELLENTABLEDBV1 (ID, CONTENT_ENTITY_ID, CREATOR, EXC_NAME, SPACE_KEY) VALUES ('u-a', 100, 'bob', 'Budget', 'DEV'),
              ('u-b', 100, 'bob', 'Plan', 'DEV'), ('u-c', 101, 'carol', 'Budget', 'FIN'), ('u-d', 999, 'bob', 'Lost', NULL)",
              "INSERT INTO EXCELLENTABLEDB (ID, CONTENT_ENTITY_ID, CREATOR, EXC_NAME, UUID) VALUES (1, 100, 'bob', 'Budget', 'u-a'),
              (2, 100, 'bob', 'Plan', 'u-b')"]}""";

    @Test
    void findsLegacyIdsMailItemsAndDuplicateNames() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            host.awaitUpgrade();
            ExcellentableDataService data = host.bean(ExcellentableDataService.class);
            assertEquals("u-a", data.getExcellentableUuidForIntegerId(1));
            assertNull(data.getExcellentableUuidForIntegerId(7));

            CommentMailReqProp items = data.getMailItems("u-c", false);
            assertEquals("carol", items.getCreator());
            assertEquals(101, items.getContentEntityId());
            assertEquals(100, data.getMailItems("2", true).getContentEntityId());
            assertNull(data.getMailItems("u-x", false));
            assertNull(data.getMailItems("7", true));

            assertTrue(data.isExcNameDuplicate("u-b", false, 100, "Budget"));
            assertFalse(data.isExcNameDuplicate("u-a", false, 100, "Budget"));
            assertFalse(data.isExcNameDuplicate("u-c", false, 101, "Budget"));
            assertTrue(data.isExcNameDuplicate("2", true, 100, "Budget"));
            assertFalse(data.isExcNameDuplicate("1", true, 100, "Budget"));
        }
    }
}
