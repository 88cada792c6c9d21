/*
 * Holds five license and analytics flags for a REST response, serialised under the root element
 * excellentableRest. With PUBLIC_MEMBER access, JAXB maps the public getter/setter pairs rather
 * than the private fields. Each flag therefore appears under its property name, for example
 * evaluationLicense for isEvaluationLicense().
 */
package com.syritix.confluence.plugin.excellentable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "excellentableRest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExcLicenseEvalModel {
    /**
     * Boolean fields default to false, so a flag that is never set is reported as false.
     */
    private boolean isEvaluationLicense ;
    private boolean isAnalyticsEnabled;
    private boolean isUnstoppableEnabled;
    private boolean isUnstoppableEvalLicense;
    private boolean addAnalytics;

    public boolean isEvaluationLicense() {
        return isEvaluationLicense;
    }

    public void setEvaluationLicense(boolean evaluationLicense) {
        isEvaluationLicense = evaluationLicense;
    }

    public boolean isAnalyticsEnabled() {
        return isAnalyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        isAnalyticsEnabled = analyticsEnabled;
    }

    public boolean isUnstoppableEnabled() {
        return isUnstoppableEnabled;
    }

    public void setUnstoppableEnabled(boolean unstoppableEnabled) {
        isUnstoppableEnabled = unstoppableEnabled;
    }

    public boolean isUnstoppableEvalLicense() {
        return isUnstoppableEvalLicense;
    }

    public void setUnstoppableEvalLicense(boolean unstoppableEvalLicense) {
        isUnstoppableEvalLicense = unstoppableEvalLicense;
    }

    public boolean isAddAnalytics() {
        return addAnalytics;
    }

    public void setAddAnalytics(boolean addAnalytics) {
        this.addAnalytics = addAnalytics;
    }
}
