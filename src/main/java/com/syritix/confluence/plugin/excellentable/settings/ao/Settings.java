/*
 * Active Objects entity for the Settings table. Each row holds one settings value (metadata) under
 * a user level and a key, together with who created and last updated it and when. SettingsDaoImpl
 * finds rows by USER_LEVEL and KEY.
 */
package com.syritix.confluence.plugin.excellentable.settings.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Object interface for settings table
 *
 *
 */
@Preload
@Table("Settings")
public interface Settings extends EntityUuidKey {

    /**
     * Unlimited length, because the whole Base64 text of an uploaded gzip body is stored here.
     */
    @StringLength(value = StringLength.UNLIMITED)
    public String getMetadata();

    public void setMetadata(String metadata);

    public String getUserLevel();

    public void setUserLevel(String level);

    /**
     * For table level this holds the table UUID from TableReader, and for admin level a random
     * UUID.
     */
    public String getKey();

    public void setKey(String key);

    public void setCreated(Date attachedDate);

    public Date getCreated();

    public void setCreator(String s);

    public String getCreator();

    public void setUpdated(Date attachedDate);

    public Date getUpdated();

    public void setUpdater(String s);

    public String getUpdater();


}
