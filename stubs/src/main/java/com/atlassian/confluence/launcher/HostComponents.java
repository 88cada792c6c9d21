// Stand-in for the Confluence host's component registry (the beans @ComponentImport brings in), written for this project.
package com.atlassian.confluence.launcher;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.nio.file.Path;

import org.springframework.context.support.GenericApplicationContext;

public final class HostComponents {

    private HostComponents() {
    }

    /** Registers one bean per host component the plug-in injects (ActiveObjects excepted), before the context is refreshed. */
    public static void registerAll(GenericApplicationContext ctx, HostWorld world, Path home, String pluginKey,
                                   String pluginName, String pluginVersion, String i18nBundle) {
        register(ctx, ApplicationProperties.class, new ApplicationProperties(home));
        register(ctx, AttachmentManager.class, new AttachmentManager(world));
        register(ctx, BootstrapManager.class, new BootstrapManager(home));
        register(ctx, ClusterLockService.class, new ClusterLockService());
        register(ctx, ContentService.class, new ContentService(world));
        register(ctx, DataSourceFactory.class, new DataSourceFactory());
        register(ctx, EventPublisher.class, new EventPublisher());
        register(ctx, HostLicenseInformation.class, new HostLicenseInformation(world.isDataCenter()));
        register(ctx, I18nResolver.class, new I18nResolver(i18nBundle));
        register(ctx, MultiQueueTaskManager.class, new MultiQueueTaskManager(home));
        register(ctx, PageManager.class, new PageManager(world));
        register(ctx, PageTemplateManager.class, new PageTemplateManager(world));
        register(ctx, PermissionManager.class, new PermissionManager(world));
        register(ctx, PluginAccessor.class,
                new PluginAccessor(new Plugin(pluginKey, pluginName, new PluginInformation(pluginVersion))));
        register(ctx, PluginLicenseEventRegistry.class, new PluginLicenseEventRegistry());
        register(ctx, SettingsManager.class, new SettingsManager(world));
        register(ctx, SpaceManager.class, new SpaceManager(world));
        register(ctx, SpaceService.class, new SpaceService(world));
        register(ctx, UserAccessor.class, new UserAccessor(world));
    }

    private static <T> void register(GenericApplicationContext ctx, Class<T> type, T instance) {
        ctx.registerBean(type, () -> instance);
    }
}
