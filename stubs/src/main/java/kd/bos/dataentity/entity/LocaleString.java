/*
 * Stand-in for the platform's multi-language text (kd.bos.dataentity.entity): one text per
 * locale; the stand-in knows one locale, so a LocaleString is its text.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    /** The text of one locale; with one locale known, each item's text becomes the text. */
    public void setItem(String locale, String value) {
        this.text = value;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
