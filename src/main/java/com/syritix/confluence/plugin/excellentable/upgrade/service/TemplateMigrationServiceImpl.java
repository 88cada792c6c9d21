/*
 * Finds page templates whose stored content still holds legacy numeric Excellentable macro IDs and
 * rewrites each ID to the UUID of the matching ExcellentableDB_V0 row. Listing and migrating both
 * start from the same scan: getLegacyExcDbIdsFromTemplate pulls the digit IDs out of template
 * content, and getTemplateMigrateActionItemIds applies it to global and per-space templates.
 * migrateTemplateInternal looks each ID up in Active Objects, rewrites the content through
 * replaceLegacyExcIdInContent and saves the template against a clone of its earlier state. The
 * public methods wrap the per-template results in a ServiceListResponse whose status is "Failure"
 * when nothing needed migrating or when any template reported an error.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.IdToUuidMappingResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrateActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.TemplateMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class TemplateMigrationServiceImpl implements TemplateMigrationService {

    private ActiveObjects ao;
    private PageTemplateManager pageTemplateManager;
    private SpaceManager spaceManager;
    private I18nResolver i18nResolver;

    /**
     * Starting value for each public method's response; every method below reassigns its response
     * on both branches, so callers never receive this shared object itself.
     */
    private final ServiceListResponse standardFailure
     = new ServiceListResponse(new ArrayList<>(), "Failure", "Failure");

    private static final Logger LOGGER
            = LoggerFactory.getLogger(TemplateMigrationServiceImpl.class);

    @Autowired
    public TemplateMigrationServiceImpl(@ComponentImport ActiveObjects ao,
            @ComponentImport PageTemplateManager pageTemplateManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport I18nResolver i18nResolver) {
        this.ao = ao;
        this.pageTemplateManager = pageTemplateManager;
        this.spaceManager = spaceManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ServiceListResponse<TemplateMigrateActionItem>
            getAllUnmigratedTemplates() {
        ServiceListResponse<TemplateMigrateActionItem> response = standardFailure;

        List<TemplateMigrateActionItem> actionItems =
                getTemplateMigrateActionItemIds();

        // An empty scan is reported as a failure carrying the localized not-found text, not as an
        // empty success.
        if (!CollectionUtils.isEmpty(actionItems)) {
            response = new ServiceListResponse<>(actionItems, "", "Success");
        } else {
            response = new ServiceListResponse<>(new ArrayList<>(),
                   i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.template.not.found"),
                    "Failure");
        }

        return response;
    }

    @Override
    public ServiceListResponse<TemplateMigrationResponse> migrateAllTemplates() {
        ServiceListResponse<TemplateMigrationResponse> response = standardFailure;
        LOGGER.info("Migation of all Template started");

        // Re-scans every template, turns each action item's template ID back into a PageTemplate
        // and migrates it. A template that cannot be found becomes an error result with no
        // mappings, and the filter then drops it. The filter also drops any template whose content
        // no longer yields legacy IDs.
        List<TemplateMigrationResponse> responseList = getTemplateMigrateActionItemIds()
                .stream()
                .map(TemplateMigrateActionItem::getTemplateId)
                .map(pageTemplateManager::getPageTemplate)
                .map(this::migrateTemplateInternal)
                .filter(r -> !CollectionUtils.isEmpty(r.getExcMappings()))
                .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(responseList)) {
            // A single failed ID in any template marks the whole batch "Failure", but the list
            // still carries every template's per-ID results, so callers can see which IDs
            // succeeded.
            Boolean isError = responseList.stream()
                    .anyMatch(TemplateMigrationResponse::getIsError);

            String status = isError ? "Failure" : "Success";

            response = new ServiceListResponse<>(responseList, "", status);
        } else {
            response = new ServiceListResponse<>(responseList,
                   i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.template.not.found"),
                    "Failure");
        }
        LOGGER.info("Migation of all Template completed");
        return response;
    }

    @Override
    public ServiceListResponse<TemplateMigrationResponse>
            migrateAllTemplatesBySpace(Space space) {
        ServiceListResponse<TemplateMigrationResponse> response = standardFailure;
        LOGGER.info("Template Migation of Space" + space.getName() + "started");

        List<PageTemplate> templates = pageTemplateManager.getPageTemplates(space);

        // Only space-level templates are migrated here, and any global template returned for the
        // space is skipped; templates without legacy IDs drop out because their mapping list is
        // empty.
        List<TemplateMigrationResponse> responseList = templates.stream()
                .filter(t -> !t.isGlobalPageTemplate())
                .map(this::migrateTemplateInternal)
                .filter(r -> !CollectionUtils.isEmpty(r.getExcMappings()))
                .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(responseList)) {
            Boolean isError = responseList.stream()
                    .anyMatch(TemplateMigrationResponse::getIsError);

            String status = isError ? "Failure" : "Success";

            response = new ServiceListResponse<>(responseList, "", status);
        } else {
            response = new ServiceListResponse<>(responseList,
                    i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.template.not.found"),
                    "Failure");
        }
        LOGGER.info("Template Migation of Space" + space.getName() +
                "completed");
        return response;
    }

    /**
     * Migrates one template and returns its per-ID outcomes. The error flag is set as soon as any
     * ID fails, but IDs that succeed are still rewritten and saved. A null template yields ID 0
     * with the error flag set and no mappings, which the callers' empty-mapping filter then
     * discards.
     */
    private TemplateMigrationResponse migrateTemplateInternal(PageTemplate template) {

        if (template == null) {
            return new TemplateMigrationResponse(0L, true, new ArrayList<>());
        }

        LOGGER.info("Migrating template : " + template.getName());

        TemplateMigrationResponse mappings =
                new TemplateMigrationResponse(template.getId(), false,
                        new ArrayList<>());

        List<String> excIds = getLegacyExcDbIdsFromTemplate(template);

        excIds.stream().forEach(idStr -> {

            // Cannot overflow: the scan keeps only IDs of one to nine digits, so the largest
            // possible value, 999,999,999, is below Integer.MAX_VALUE.
            int id = Integer.parseInt(idStr);
            // Each lookup runs in its own transaction, and the first matching row, if there is
            // one, supplies the UUID.
            ExcellentableDB_V0[] excArray = ao.executeInTransaction(() -> ao.find(ExcellentableDB_V0.class, Query.select().where("ID = ?", id)));

            Optional<ExcellentableDB_V0> mappingList = Arrays.stream(excArray)
                    .findFirst();

            if (mappingList.isPresent()) {
                String uuid = mappingList.get().getUUID();
                try {
                    // The clone is taken before the content changes, so savePageTemplate receives
                    // the prior state alongside the modified template.
                    PageTemplate oldTemplate = (PageTemplate) template.clone();

                    // The template is saved once per replaced ID, and each rewrite builds on the
                    // content left by the previous one; a template with three legacy IDs is saved
                    // three times.
                    if (replaceLegacyExcIdInContent(template, id, uuid)) {
                        pageTemplateManager.savePageTemplate(template,
                                oldTemplate);
                        mappings.addMapping(new IdToUuidMappingResponse(id, uuid));
                    } else {
                        // The row exists, but its ID is not in the content; a marker string takes
                        // the UUID's place in the result and nothing is saved.
                        mappings.addMapping(new IdToUuidMappingResponse(id, "id-not-located-in-page"));
                        mappings.errorOccured();
                    }
                } catch (CloneNotSupportedException e) {
                    LOGGER.error("Could not clone Page Template: " +
                            template.getId());
                    mappings.addMapping(new IdToUuidMappingResponse(id, "could-not-clone-page-template"));
                    mappings.errorOccured();
                }
            } else {
                LOGGER.error("No such Excellentable exists: " + id + " for" +
                        " template: " + template.getId());
                mappings.addMapping(new IdToUuidMappingResponse(id, "excellanteble-not-found"));
                mappings.errorOccured();
            }
        });
        if (excIds.size() == 0) {
            LOGGER.info("Migration of template \"" + template.getName() + "\" not required");
        } else {
            LOGGER.info("Migrated template : " + template.getName());
        }
        return mappings;
    }

    /**
     * Gathers global templates plus the templates of every space. distinct() drops repeats by
     * equals, so a template returned by more than one source is scanned once. Templates that
     * contain no legacy IDs are left out of the list.
     */
    private List<TemplateMigrateActionItem> getTemplateMigrateActionItemIds() {

        List<TemplateMigrateActionItem> actionItems = new ArrayList<>();

        List<PageTemplate> templates =
                pageTemplateManager.getGlobalPageTemplates();

        spaceManager.getAllSpaces().stream()
                .map(pageTemplateManager::getPageTemplates)
                .forEach(templates::addAll);

        templates.stream()
             .distinct()
             .forEach(template -> {
                 List<String> excIds =
                         getLegacyExcDbIdsFromTemplate(template);
                 if (! excIds.isEmpty()) {
                     actionItems.add(new TemplateMigrateActionItem(template.getId(), excIds));
                 }
             });

        return actionItems;
    }

    /**
     * Scans the content from left to right for the legacy start tag and takes the text up to the
     * next "<" as a candidate ID, keeping it only if it is one to nine digits. For example, a tag
     * followed by 42< yields "42", while a tag followed by abc< is skipped. An ID that appears
     * twice is listed twice, and a null template gives an empty list.
     */
    private List<String> getLegacyExcDbIdsFromTemplate(PageTemplate template) {
        List<String> ids = new ArrayList<>();

        if (template == null) {
            return ids;
        }

        boolean foundTag;
        String contentStr = template.getContent();
        int searchFromNdx = 0;

        do {

            foundTag = false;
            int ndx = contentStr.indexOf(MigrateUtils.EXC_MACRO_ID_START_TAG,
                    searchFromNdx);
            if (ndx != -1) {
                int idBeginNdx = ndx + MigrateUtils.START_TAG_LEN;
                int idEndNdx = contentStr.indexOf("<", idBeginNdx);
                String id = contentStr.substring(idBeginNdx, idEndNdx);
                if (id.matches("\\d{1,9}")) {
                    ids.add(id);
                }
                foundTag = true;
                // Resuming just after the tag keeps the same tag from matching again, so the loop
                // ends once indexOf finds no further tag.
                searchFromNdx = idBeginNdx;
            }
        } while (foundTag);

        return ids;
    }

    /**
     * Rewrites one ID to its UUID and reports whether the ID was found. Every match of the legacy
     * start tag is first turned into the standard tag, so the search covers both forms. The
     * trailing "<" stops ID 12 from matching inside 123. For example, the standard tag followed by
     * 12< becomes the standard tag followed by the UUID, then "<" and the rest of the content.
     * When the ID is absent, the template keeps its old content, including the unconverted tags.
     */
    private boolean replaceLegacyExcIdInContent(PageTemplate template, long id
            , String uuid) {

        boolean success = false;
        String contentStr = template.getContent()
                .replaceAll(MigrateUtils.EXC_MACRO_ID_START_TAG,
                        MigrateUtils.EXC_MACRO_ID_STANDARD_TAG);
        String searchStr = MigrateUtils.EXC_MACRO_ID_STANDARD_TAG + id +
                "<";
        int ndx = contentStr.indexOf(searchStr);

        if (ndx != -1) {
            int ndxIdCloseTag = contentStr.indexOf("<", ndx +
                    MigrateUtils.EXC_MACRO_ID_STANDARD_TAG.length());
            String contentMod = contentStr.
                    substring(0, ndx + MigrateUtils.EXC_MACRO_ID_STANDARD_TAG.length());

            contentMod += uuid;
            contentMod += contentStr.substring(ndxIdCloseTag);

            template.setContent(contentMod);
            success = true;
        }

        return success;
    }
}
