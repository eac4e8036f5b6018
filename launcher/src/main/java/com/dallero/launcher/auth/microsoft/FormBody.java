/*
 * Collects name and value pairs with Builder.add, freezes a copy in build, and turns it into the
 * wire string in encode. The transport then posts that string as UTF-8 bytes.
 */
package com.dallero.launcher.auth.microsoft;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Value object for an application/x-www-form-urlencoded request body. */
final class FormBody {
    private final List<Field> fields;

    private FormBody(List<Field> fields) {
        // Copied here, so later add calls on the same builder do not change a built body.
        this.fields = Collections.unmodifiableList(new ArrayList<Field>(fields));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields in insertion order as name=value pairs joined by '&', each part form-encoded, so a
     * space is sent as '+'.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            // No separator before the first pair; a body with no fields encodes as "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: add("scope", "a b") and then add("x", "&") encode as scope=a+b&x=%26.
            sb.append(URLEncoder.encode(field.name, StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(field.value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static final class Field {
        private final String name;
        private final String value;

        private Field(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static final class Builder {
        private final List<Field> fields = new ArrayList<Field>();

        public Builder add(String name, String value) {
            // Same rules as RequestHeaders: blank names are rejected, a null value is sent empty.
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("Form field name must not be blank.");
            }
            // Duplicate names are kept as separate pairs in order, and names are not trimmed.
            fields.add(new Field(name, value == null ? "" : value));
            return this;
        }

        public FormBody build() {
            return new FormBody(fields);
        }
    }
}
