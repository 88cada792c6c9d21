/*
 * Preloaded Active Objects entity in table ExcMigrationExport that extends EntityUuidKey and
 * records one export run: its creation time, export key, zip file name and status, each marked
 * NotNull.
 */
package com.syritix.confluence.plugin.excellentable.io.ao;

import com.syritix.confluence.plugin.excellentable.ao.entity.EntityUuidKey;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ExcMigrationExport")
public interface ExcMigrationExport extends EntityUuidKey {

    @NotNull
    public Date getCreated();
    public void setCreated(Date created);

    @NotNull
    public String getExportKey();
    public void setExportKey(String exportKey);

    @NotNull
    public String getExportFileName();
    public void setExportFileName(String exportFileName);

    @NotNull
    public String getStatus();
    public void setStatus(String status);

}
