// Stand-in for Confluence's Page, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.launcher.HostWorld;

public class Page extends AbstractPage {

    public Page() {
    }

    Page(HostWorld world, HostWorld.ContentRecord record, int version) {
        super(world, record, version);
    }
}
