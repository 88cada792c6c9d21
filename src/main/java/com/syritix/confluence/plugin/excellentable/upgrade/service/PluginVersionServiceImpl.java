/*
 * Looks up the stored PluginVersion row with the latest updated value through ActiveObjects. All
 * rows are loaded and ordered newest first, and the first row is returned with status "Success".
 * An empty table yields a null payload, a localized not-found message and status "Failure".
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginVersionServiceImpl implements PluginVersionService {

    private ActiveObjects ao;

    private I18nResolver i18nResolver;

    @Autowired
    public PluginVersionServiceImpl(@ComponentImport final ActiveObjects ao,
            @ComponentImport final I18nResolver i18nResolver) {
        this.ao = ao;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Orders newest first by comparing o2 against o1; for updated values 10 and 20 the row with 20
     * comes first. Every row needs a non-null updated value for the compare to work.
     */
    private Comparator<PluginVersion> comparatorLatestByDate = new Comparator<PluginVersion>() {
        @Override
        public int compare(PluginVersion o1, PluginVersion o2) {
            return o2.getUpdated().compareTo(o1.getUpdated());
        }
    };

    /**
     * Returns the most recently updated plugin version.
     *
     * @return ServiceResponse of PluginVersion
     */
    @Override
    public ServiceResponse<PluginVersion> getPluginVersion() {
        // find with no query loads every row; the full array is sorted only to take its first
        // element, and rows with equal updated values keep their order from find.
        PluginVersion[] pluginVersions = ao.find(PluginVersion.class);
        Optional<PluginVersion> pluginVersion = Arrays.stream(pluginVersions).sorted(comparatorLatestByDate).findFirst();
        if (pluginVersion.isPresent()) {
            // Success carries an empty message.
            return new ServiceResponse<PluginVersion>(pluginVersion.get(), "", "Success");
        }
        return new ServiceResponse<PluginVersion>(null,
                i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.version.not.found"),
                "Failure");
    }
}
