// Stand-in for SAL's ApplicationProperties, written for this project (not the real Atlassian API).
package com.atlassian.sal.api;

import java.io.File;
import java.nio.file.Path;

public class ApplicationProperties {
    private final Path home;

    public ApplicationProperties(Path home) {
        this.home = home;
    }

    public File getHomeDirectory() {
        return home.toFile();
    }
}
