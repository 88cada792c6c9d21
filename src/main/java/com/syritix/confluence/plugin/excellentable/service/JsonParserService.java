package com.syritix.confluence.plugin.excellentable.service;

public interface JsonParserService {
    
    public void getSpaceTablesJson(String spaceKey, String filter);
    public void getSpaceHistoryJson(String spaceKey, String filter);
}
