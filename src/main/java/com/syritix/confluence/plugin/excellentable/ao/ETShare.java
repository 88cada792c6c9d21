package com.syritix.confluence.plugin.excellentable.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ETShareV1")
public interface ETShare extends EntityUuidKey {

    public String getSecretKey();
    public void setSecretKey(String secretKey);

    public String getFilterString();
    public void setFilterString(String filterString);

    public String getReporter();
    public void setReporter(String reporter);

    public ExcellentableDB getExcellentable();
    public void setExcellentable(ExcellentableDB excellentable);
}
