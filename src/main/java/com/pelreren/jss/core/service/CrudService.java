package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;

import java.util.List;

/**
 * Create, read, update and delete of one kind of object on behalf of an account; a null account
 * skips the privilege checks.
 */
public interface CrudService<T>
{
    T create(T object, Account account);

    /**
     * The page of objects starting at startIndex, at most count long, in the given order.
     */
    PagedList<T> getAll(int startIndex, int count, List<Sort> sortBy);

    /**
     * Neither getAll takes an account, so no account's privileges limit what they return.
     */
    List<T> getAll();

    void update(T object, Account account);

    /**
     * The account serves the privilege check; null skips it.
     */
    T getById(int id, Account account);

    void delete(T object, Account account);
}
