package com.syritix.confluence.plugin.excellentable.whatsNew.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("WhatsNewDB")
public interface WhatsNewDB_V0 extends Entity {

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

    public String getUUID();
    public void setUUID(String uuid);
}
