/*
 * Declares two void operations, each taking a path string and a user string.
 */
package com.syritix.confluence.plugin.excellentable.service;

public interface JsonParserService {
    
    public void getSpaceTablesJson(String path, String user);
    public void getSpaceHistoryJson(String path, String user);
}
