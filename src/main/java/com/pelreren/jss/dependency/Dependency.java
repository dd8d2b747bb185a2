package com.pelreren.jss.dependency;

import com.pelreren.jss.objects.CRUDObject;

import java.util.List;

/**
 * Something whose objects can depend on another object, such as a helper whose objects use a
 * category.
 */
public interface Dependency
{
    /**
     * @return the objects that depend on the given object
     */
    List<? extends CRUDObject> getDependsOn(CRUDObject dependency);
}
