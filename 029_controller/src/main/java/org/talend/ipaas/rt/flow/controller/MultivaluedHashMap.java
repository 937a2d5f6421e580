/*
 * Stores records column by column in a HashMap of per-key lists. The put method keeps every list
 * exactly as long as the number of records added so far, so the index passed to get addresses the
 * same record in every column.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultivaluedHashMap<K, V> implements MultivaluedMap<K, V> {

    private final Map<K, List<V>> columns;

    private int size;

    public MultivaluedHashMap(int initialSize) {
        columns = new HashMap<>(initialSize);
    }

    @Override
    public void put(Map<K, V> record) {
        for (K key : record.keySet()) {
            // A key first seen on the third record gets a list starting with two nulls, one for
            // each earlier record.
            columns.computeIfAbsent(key, k -> new ArrayList<>(Collections.nCopies(size, null)));
        }
        for (Map.Entry<K, List<V>> column : columns.entrySet()) {
            // Every column, the new ones included, gets one value; keys the record lacks receive
            // null from record.get.
            column.getValue().add(record.get(column.getKey()));
        }
        size++;
    }

    @Override
    public Map<K, V> get(int index) {
        Map<K, V> record = new HashMap<>(columns.size());
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from the column list.
        columns.forEach((key, values) -> record.put(key, values.get(index)));
        return record;
    }

    @Override
    public int valuesSize() {
        return size;
    }

    @Override
    public Collection<List<V>> values() {
        // The map's live view of its columns, returned without copying.
        return columns.values();
    }
}
