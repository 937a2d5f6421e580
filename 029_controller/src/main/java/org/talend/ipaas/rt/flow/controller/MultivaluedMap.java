package org.talend.ipaas.rt.flow.controller;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Records stored by column: each key holds the list of its values, one per record.
 */
public interface MultivaluedMap<K, V> {

    /**
     * Adds a record; a key the record lacks gets a null value.
     */
    void put(Map<K, V> record);

    /**
     * The record at the index, in the order of put.
     */
    Map<K, V> get(int index);

    /**
     * The number of records.
     */
    int valuesSize();

    /**
     * The columns.
     */
    Collection<List<V>> values();
}
