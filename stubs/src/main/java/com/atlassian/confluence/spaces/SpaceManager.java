// Stand-in for Confluence's SpaceManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.launcher.HostWorld;

import java.util.List;
import java.util.stream.Collectors;

public class SpaceManager {
    private final HostWorld world;

    public SpaceManager(HostWorld world) {
        this.world = world;
    }

    public List<Space> getAllSpaces() {
        return world.getSpaces().stream().map(s -> new Space(s.key, s.name)).collect(Collectors.toList());
    }

    public Space getSpace(String key) {
        HostWorld.SpaceRecord record = world.getSpace(key);
        return record == null ? null : new Space(record.key, record.name);
    }
}
