/*
 * Records each valid plugin license change as an entry in the license-check service. Spring builds
 * the bean and calls afterPropertiesSet, which registers it with the plugin license event
 * registry. Spring later calls destroy, which unregisters it. Between those calls the registry
 * delivers PluginLicenseChangeEvent to the listener method, which stores whether the license is an
 * evaluation license together with the current time.
 */
package com.syritix.confluence.plugin.excellentable.listener;

import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.model.ExcLicenseCheckDao;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.service.ExcLicenseCheckService;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import java.util.Date;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class ExcLicenseListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ExcLicenseListener.class);
    private PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final ExcLicenseCheckService excLicenseCheckService;

    @Autowired
    public ExcLicenseListener(
            @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry,
            ExcLicenseCheckService excLicenseCheckService){
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.excLicenseCheckService = excLicenseCheckService;
    }

    @EventListener
    public void pluginLicenseUpdatedEvent(PluginLicenseChangeEvent event) {
        log.debug("License updated for Excellentable Plugin");

        PluginLicense updatedLicense = event.getLicense();
        boolean isEvaluationLicense =  updatedLicense.isEvaluation();
        log.debug("Is updated license evaluation license ? : " + isEvaluationLicense);

        // An invalid license produces only the debug log lines and no entry.
        if (updatedLicense.isValid()){
            // The stored time is when the event was handled, not a date read from the license.
            ExcLicenseCheckDao excLicenseCheckDao = new ExcLicenseCheckDao(isEvaluationLicense, new Date());
            excLicenseCheckService.addExcLicenseCheckEntry(excLicenseCheckDao);
        }
    }

    @Override
    public void destroy() throws Exception {
        log.debug("ExcLicenseListener Destroyed");
        pluginLicenseEventRegistry.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.debug("ExcLicenseListener After Properties Set");
        // Registration waits until construction is done, so no event reaches the listener before
        // both dependencies are set.
        pluginLicenseEventRegistry.register(this);
    }
}
