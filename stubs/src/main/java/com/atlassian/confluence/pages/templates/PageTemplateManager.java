// Stand-in for Confluence's PageTemplateManager, written for this project (not the real Atlassian API).
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.launcher.HostWorld;
import com.atlassian.confluence.spaces.Space;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PageTemplateManager {
    private final HostWorld world;

    public PageTemplateManager(HostWorld world) {
        this.world = world;
    }

    public PageTemplate getPageTemplate(long id) {
        return templates(t -> t.id == id).stream().findFirst().orElse(null);
    }

    public List<PageTemplate> getGlobalPageTemplates() {
        return templates(t -> t.space == null);
    }

    public List<PageTemplate> getPageTemplates(Space space) {
        return templates(t -> Objects.equals(t.space, space.getKey()));
    }

    /** Stores the template's content in the world. */
    public void savePageTemplate(PageTemplate template, PageTemplate oldTemplate) {
        // oldTemplate is ignored and only an existing id's content changes, whereas Confluence
        // also saves new templates and their other fields.
        world.getTemplates().stream().filter(t -> t.id == template.getId()).forEach(t -> t.content = template.getContent());
    }

    private List<PageTemplate> templates(Predicate<HostWorld.TemplateRecord> filter) {
        return world.getTemplates().stream().filter(filter)
                .map(t -> new PageTemplate(t.id, t.name, t.space, t.content))
                .collect(Collectors.toList());
    }
}
