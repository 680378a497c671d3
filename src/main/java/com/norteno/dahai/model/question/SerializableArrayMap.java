package com.norteno.dahai.model.question;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class SerializableArrayMap<K, V> implements Serializable {
    /**
     * Starts empty rather than null. setMap can still replace it with null. ArrayMap is not
     * Serializable, so its entries are written as a HashMap and read back into an ArrayMap.
     */
    private transient ArrayMap<K, V> map = new ArrayMap<>();

    public ArrayMap<K, V> getMap() {
        return map;
    }

    public void setMap(ArrayMap<K, V> map) {
        this.map = map;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(map == null ? null : new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        HashMap<K, V> entries = (HashMap<K, V>) in.readObject();
        if (entries != null) {
            map = new ArrayMap<>();
            map.putAll(entries);
        }
    }
}
