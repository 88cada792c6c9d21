// Stand-in for Confluence's BlogPost, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.launcher.HostWorld;

public class BlogPost extends AbstractPage {

    public BlogPost() {
    }

    BlogPost(HostWorld world, HostWorld.ContentRecord record, int version) {
        super(world, record, version);
    }
}
