/*
 * One answer choice or one analysis block, each with a letter index, text and image strings; it is
 * Serializable, so a question holding it can be serialized.
 */
package com.norteno.dahai.model.question;

import java.io.Serializable;
import java.util.List;

/**
 * 选项或解析
 */
public class Option implements Serializable {

    /**
     * "A"、"B"…
     */
    private String index;

    private String text;

    private List<String> images;

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public List<String> getImages() {
        return images;
    }
}
