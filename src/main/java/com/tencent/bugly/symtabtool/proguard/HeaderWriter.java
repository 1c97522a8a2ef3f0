/*
 * Builds a plain-text header from key/value pairs kept in insertion order; toString renders each
 * pair as "key:" plus a tab and the value, one pair per line, and returns null if any entry has a
 * null key.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Iterator;
import java.util.Vector;

public final class HeaderWriter {
    private Vector<HeaderEntry> entries = new Vector<>();

    static final class HeaderEntry {
        private String key = null;
        private String value = null;

        public HeaderEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * A null value yields just "key:", e.g. ("Symbol table", null) gives "Symbol table:".
         */
        public final String format(String separator) {
            StringBuilder sb = new StringBuilder();
            if (this.key == null) {
                return null;
            }
            sb.append(String.valueOf(this.key) + ":");
            if (this.value != null) {
                sb.append(separator);
                sb.append(this.value);
            }
            return sb.toString();
        }
    }

    public final void addEntry(String key, String value) {
        this.entries.add(new HeaderEntry(key, value));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<HeaderEntry> it = this.entries.iterator();
        while (it.hasNext()) {
            String format = it.next().format("\t");
            // One keyless entry voids the whole header rather than being skipped.
            if (format == null) {
                return null;
            }
            sb.append(format);
            sb.append("\n");
        }
        return sb.toString();
    }
}
