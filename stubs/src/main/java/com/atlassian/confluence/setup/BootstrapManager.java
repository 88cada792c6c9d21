// Stand-in for Confluence's BootstrapManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.setup;

import java.io.File;
import java.nio.file.Path;

public class BootstrapManager {
    private final Path home;

    public BootstrapManager(Path home) {
        this.home = home;
    }

    public File getLocalHome() {
        return home.toFile();
    }
}
