/*
 * Immutable, ordered list of header name and value pairs, built through Builder. The builder
 * rejects blank names, stores null values as empty strings and keeps duplicate names. It returns
 * the shared empty instance when nothing was added.
 */
package com.dallero.launcher.auth.microsoft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Value object for lightweight HTTP header collections. */
final class RequestHeaders {
    private static final RequestHeaders EMPTY = new RequestHeaders(Collections.<Header>emptyList());

    private final List<Header> headers;

    private RequestHeaders(List<Header> headers) {
        // Copied and then wrapped, so headers added to the builder after build() do not change an
        // instance that was already built.
        this.headers = Collections.unmodifiableList(new ArrayList<Header>(headers));
    }

    public static RequestHeaders empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Header> getHeaders() {
        return headers;
    }

    static final class Header {
        private final String name;
        private final String value;

        private Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    static final class Builder {
        private final List<Header> headers = new ArrayList<Header>();

        public Builder add(String name, String value) {
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("Header name must not be blank.");
            }
            // Duplicate names are kept in insertion order, e.g. adding "Accept" twice yields two
            // entries.
            headers.add(new Header(name, value == null ? "" : value));
            return this;
        }

        public RequestHeaders build() {
            if (headers.isEmpty()) {
                return RequestHeaders.empty();
            }
            return new RequestHeaders(headers);
        }
    }
}
