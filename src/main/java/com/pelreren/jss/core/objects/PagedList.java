package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One page of results together with the number of results on all pages.
 */
public class PagedList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * Independent of size(): adding or removing elements does not change it.
     */
    private long totalElements;

    public PagedList()
    {
    }

    public PagedList(Collection<? extends T> page, long totalElements)
    {
        // Copies the page's elements into this list.
        super(page);
        this.totalElements = totalElements;
    }

    public long getTotalElements()
    {
        return totalElements;
    }

    public void setTotalElements(long totalElements)
    {
        this.totalElements = totalElements;
    }
}
