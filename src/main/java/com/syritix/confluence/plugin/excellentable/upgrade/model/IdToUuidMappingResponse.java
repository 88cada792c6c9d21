/*
 * Pairs one legacy integer table id with the UUID it maps to, for JSON or XML responses. The blog
 * migration puts the marker text mapping-not-found here when no well-formed UUID exists.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "idToUuidMappingResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IdToUuidMappingResponse {

    private int legacyId;
    private String uuid;

    public IdToUuidMappingResponse(int legacyId, String uuid) {
        this.legacyId = legacyId;
        this.uuid = uuid;
    }

    public int getLegacyId() {
        return legacyId;
    }

    public void setLegacyId(int legacyId) {
        this.legacyId = legacyId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
