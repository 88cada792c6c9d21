/*
 * JAXB-bound item naming one template id and the list of table id strings to migrate for it.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templateMigrationActionItem")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateMigrateActionItem {
	
	/**
	 * Boxed Long although the constructor takes a primitive long, so it is non-null after
	 * construction but setTemplateId can make it null.
	 */
	private Long templateId;
	private List<String> excIds;
	
	public TemplateMigrateActionItem(long templateId, List<String> excIds) {
		this.templateId = templateId;
		this.excIds = excIds;
	}
	public Long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	public List<String> getExcIds() {
		return excIds;
	}
	public void setExcIds(List<String> excIds) {
		this.excIds = excIds;
	}

}
