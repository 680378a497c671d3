package com.norteno.dahai.model.question;

import android.support.v4.util.ArrayMap;

import java.io.Serializable;

public class SerializableArrayMap<T, K> implements Serializable {
    /**
     * Starts empty rather than null. setMap can still replace it with null.
     */
    private ArrayMap<T, K> map = new ArrayMap<>();

    public ArrayMap<T, K> getMap() {
        return map;
    }

    public void setMap(ArrayMap<T, K> map) {
        this.map = map;
    }
}
