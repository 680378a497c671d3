/*
 * Contract for a table manager, with string keys for delete, lookup and contains.
 */
package com.norteno.dahai.database;

import java.util.List;

public interface EntityStore<T> {

    void insert(T t);

    void deleteByKey(String key);

    boolean contains(String key);

    T load(String key);

    List<T> loadAll();

    long count();

    void clear();
}
