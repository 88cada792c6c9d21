/*
 * Response bean for migrating one page: its id, an error flag, and the produced mappings as a set
 * of string maps, bound for JAXB under the root element pageMigrationResponse.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pageMigrationResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PageMigrationResponse {

	private long pageId;
	private boolean isError;
	/**
	 * Each element is one mapping expressed as string keys to string values; being a Set, equal
	 * maps collapse into one entry.
	 */
	private Set<Map<String, String>> excMapping;

	/**
	 * Stores the given set reference as is; later changes to that set show up in this response.
	 */
	public PageMigrationResponse(long pageId, boolean isError, Set<Map<String, String>> excMapping) {
		this.pageId = pageId;
		this.isError = isError;
		this.excMapping = excMapping;
	}

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public Set<Map<String, String>> getExcMapping() {
		return excMapping;
	}

	public void setExcMapping(Set<Map<String, String>> excMapping) {
		this.excMapping = excMapping;
	}

}
