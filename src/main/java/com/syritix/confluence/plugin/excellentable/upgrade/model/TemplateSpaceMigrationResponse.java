/*
 * Response bean grouping the template migration results of one space and deriving a single error
 * flag from them when constructed.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "templateSpaceMigrationResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateSpaceMigrationResponse {

	private String spaceKey;
	private Boolean isError;
	private List<TemplateMigrationResponse> templateList;

	/**
	 * Error flag is computed once: a null or empty list yields true; otherwise true if any
	 * template reports an error. Example: flags [false, true] give true, [false, false] give
	 * false.
	 */
	public TemplateSpaceMigrationResponse(String spaceKey, List<TemplateMigrationResponse> templateList) {
		this.spaceKey = spaceKey;
		this.templateList = templateList;
		if (CollectionUtils.isEmpty(templateList)) {
			this.isError = true;
		} else {
			this.isError = this.templateList.stream().anyMatch(TemplateMigrationResponse::getIsError);
		}

	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public List<TemplateMigrationResponse> getTemplateList() {
		return templateList;
	}

	/**
	 * Does not recompute isError, so the flag keeps reflecting the list given to the constructor.
	 */
	public void setTemplateList(List<TemplateMigrationResponse> templateList) {
		this.templateList = templateList;
	}

	public Boolean getIsError() {
		return isError;
	}

	/**
	 * Forces the flag to true regardless of the template results.
	 */
	public void errorOccured() {
		this.isError = true;

	}

}
