/*
 * Response bean for migrating one template: its id, an error flag and the id-to-UUID mappings,
 * which add methods append to the list given to the constructor.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templateMigrationResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateMigrationResponse {

	private Long templateId;
	/**
	 * Boxed; TemplateSpaceMigrationResponse unboxes it in anyMatch, so a null here makes that
	 * constructor throw NullPointerException.
	 */
	private Boolean isError;
	private List<IdToUuidMappingResponse> excMappings;

	public TemplateMigrationResponse(Long templateId, Boolean isError, List<IdToUuidMappingResponse> excMappings) {
		this.templateId = templateId;
		this.isError = isError;
		this.excMappings = excMappings;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Boolean getIsError() {
		return isError;
	}

	public List<IdToUuidMappingResponse> getExcMappings() {
		return excMappings;
	}

	/**
	 * One-way: there is no setter that clears the flag again.
	 */
	public void errorOccured() {
		this.isError = true;

	}

	/**
	 * Appends to the constructor's list directly, so a null list throws NullPointerException and
	 * an unmodifiable one throws UnsupportedOperationException.
	 */
	public void addMapping(IdToUuidMappingResponse excMapping) {
		this.excMappings.add(excMapping);

	}

	/**
	 * Same list rules as addMapping; a null collection argument also throws from addAll.
	 */
	public void addMappings(Collection<IdToUuidMappingResponse> excMappings) {
		this.excMappings.addAll(excMappings);

	}
}
