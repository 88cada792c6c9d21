/*
 * Response bean for migrating one blog post, carrying its id, an error flag and the id-to-UUID
 * mappings produced. JAXB binds its public getter/setter pairs as XML or JSON properties under the
 * root element blogMigrationResponse.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "blogMigrationResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlogMigrationResponse {

	private long blogId;
	private boolean isError;
	private List<IdToUuidMappingResponse> excMapping;

	public BlogMigrationResponse(long blogId, boolean isError, List<IdToUuidMappingResponse> excMapping) {
		this.blogId = blogId;
		this.isError = isError;
		this.excMapping = excMapping;
	}

	public long getBlogId() {
		return blogId;
	}

	public void setBlogId(long blogId) {
		this.blogId = blogId;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public List<IdToUuidMappingResponse> getExcMapping() {
		return excMapping;
	}

	public void setExcMapping(List<IdToUuidMappingResponse> excMapping) {
		this.excMapping = excMapping;
	}

	/**
	 * A null or empty list is replaced by a new ArrayList before adding, so a caller-supplied
	 * empty list never receives the element; a non-empty list given to the constructor is added to
	 * in place.
	 */
	public void addMapping(IdToUuidMappingResponse idToUuidMapping) {
		if (CollectionUtils.isEmpty(this.excMapping)) {
			this.excMapping = new ArrayList<>();
		}
		this.excMapping.add(idToUuidMapping);
	}

	/**
	 * Only sets the flag; a later success does not clear it, though setError(false) can.
	 */
	public void errorOccured() {
		this.isError = true;
	}

}
