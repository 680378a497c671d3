package com.norteno.dahai.model.question;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class SerializableArrayMap<T, K> implements Serializable {
    /**
     * Starts empty rather than null. setMap can still replace it with null. ArrayMap is not
     * Serializable, so its entries are written as a HashMap and read back into an ArrayMap.
     */
    private transient ArrayMap<T, K> map = new ArrayMap<>();

    public ArrayMap<T, K> getMap() {
        return map;
    }

    public void setMap(ArrayMap<T, K> map) {
        this.map = map;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(map == null ? null : new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        HashMap<T, K> entries = (HashMap<T, K>) in.readObject();
        if (entries != null) {
            map = new ArrayMap<>();
            map.putAll(entries);
        }
    }
}
