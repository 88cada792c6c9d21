package com.syritix.confluence.plugin.excellentable.whatsNew.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("WhatsNewDBV1")
public interface WhatsNewDB extends EntityUuidKey {

    public String getUser();
    public void setUser(String user);

    public String getLocation();
    public void setLocation(String location);

    public int getAttempts();
    public void setAttempts(int attempts);

    public int getVersion();
    public void setVersion(int version);

    public Boolean getSubscription();
    public void setSubscription(Boolean subscription);
}
