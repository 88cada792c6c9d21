package com.syritix.confluence.plugin.excellentable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {

    private static final String SEED = "{\"dataCenter\": %s, \"users\": [{\"name\": \"admin\", \"key\": \"k-admin\","
            + " \"fullName\": \"Ada\", \"password\": \"admin\", \"admin\": true}, {\"name\": \"bob\", \"password\": \"bob\"}],"
            + " \"spaces\": [{\"key\": \"DEV\", \"name\": \"Development\"}, {\"key\": \"FIN\", \"name\": \"Finance\", \"viewers\": []}]}";

    @Test
    void servesSpacesAndHostType() throws Exception {
        try (TestHost host = new TestHost(String.format(SEED, false))) {
            assertEquals("[{\"spaceName\":\"Development\",\"spaceKey\":\"DEV\"},{\"spaceName\":\"Finance\",\"spaceKey\":\"FIN\"}]",
                    host.call("GET", "config/spaces", "admin", null).body());
            assertEquals("[{\"spaceName\":\"Development\",\"spaceKey\":\"DEV\"}]", host.call("GET", "config/spaces", "bob", null).body());
            assertEquals("[]", host.call("GET", "config/spaces", null, null).body());
            assertEquals("{\"hostType\":\"Server\"}", host.call("GET", "host/type", "admin", null).body());
            assertEquals(401, host.call("GET", "host/type", null, null).statusCode());
        }
        try (TestHost host = new TestHost(String.format(SEED, true))) {
            assertEquals("{\"hostType\":\"Data Center\"}", host.call("GET", "host/type", "admin", null).body());
        }
    }
}
