/*
 * Wraps one page of results of any item type together with paging totals, a completion flag, a
 * message and a status, serialised as serviceResponse. JAXB's PUBLIC_MEMBER access binds the
 * public getter/setter pairs. Output names therefore come from the accessors, such as
 * totalRecords, not from the capitalised field names.
 */
package com.syritix.confluence.plugin.excellentable.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serviceResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PaginatedResponse<T> {

    private List<T> pageItems;
    /**
     * The paging counts are Integer rather than int, so any of them may be null when not supplied.
     */
    private Integer TotalRecords;
    private Integer TotalPages;
    private Integer PageNumber;
    private Integer Limit;
    private boolean isComplete;
    private String message;
    private String status;

    /**
     * Stores the given list reference and values as passed, with no check that the counts agree.
     * For example, totalRecords 45 with limit 10 is not checked against totalPages.
     */
    public PaginatedResponse(List<T> pageItems, Integer totalRecords, Integer totalPages, Integer pageNumber, Integer limit, boolean isComplete, String message, String status) {
        this.pageItems = pageItems;
        TotalRecords = totalRecords;
        TotalPages = totalPages;
        PageNumber = pageNumber;
        Limit = limit;
        this.isComplete = isComplete;
        this.message = message;
        this.status = status;
    }

    public List<T> getPageItems() {
        return pageItems;
    }

    public void setPageItems(List<T> pageItems) {
        this.pageItems = pageItems;
    }

    public Integer getTotalRecords() {
        return TotalRecords;
    }

    public void setTotalRecords(Integer totalRecords) {
        TotalRecords = totalRecords;
    }

    public Integer getTotalPages() {
        return TotalPages;
    }

    public void setTotalPages(Integer totalPages) {
        TotalPages = totalPages;
    }

    public Integer getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        PageNumber = pageNumber;
    }

    public Integer getLimit() {
        return Limit;
    }

    public void setLimit(Integer limit) {
        Limit = limit;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Because the getter isComplete is paired with the setter setComplete, the bean property and
     * its serialised name are complete.
     */
    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }
}
