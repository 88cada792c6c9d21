// Stand-in for Confluence's REST API Expansion, written for this project (not the real Atlassian API).
package com.atlassian.confluence.api.model;

/** Which related data to load; the stand-in finders always load everything they return. */
public class Expansion {
}
