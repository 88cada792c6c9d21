/*
 * Holds one stored settings entry: its metadata, level and key, plus who created and last updated
 * it and when. The metadata field starts as Base64 of gzip-compressed JSON, and
 * decodeUnzipMetadata overwrites it in place with the decompressed UTF-8 text. Callers should call
 * it once, before reading the metadata as JSON; a second call would treat the JSON as Base64.
 */
package com.syritix.confluence.plugin.excellentable.settings.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Settings as stored: metadata is the Base64 of the gzip-compressed JSON sent by the client.
 */
public class SettingsModel {

    /**
     * Base64 of gzip data until decodeUnzipMetadata runs, then the JSON text itself.
     */
    private String metadata;
    private String level;
    private String key;
    private String creator;
    private Date created;
    private String updater;
    private Date updated;

    /**
     * Replaces the stored metadata (Base64 of a gzip body) by the JSON text it holds.
     */
    public void decodeUnzipMetadata() {
        // Decodes the Base64 first, then gunzips. The GZIPInputStream constructor already reads
        // the gzip header, so a body without one fails here. Try-with-resources closes the stream
        // on both the success and the failure path.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(metadata)))) {
            metadata = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, such as a bad header or truncated data, becomes unchecked. Because
            // the assignment above never ran, metadata keeps its encoded value.
            throw new UncheckedIOException("Settings metadata is not Base64 of gzip data", e);
        }
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
