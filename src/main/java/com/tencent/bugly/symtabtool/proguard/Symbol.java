/*
 * Holds one symbol's address range, name and optional source location, and converts it to and from
 * one tab-separated text line so symbol tables can be stored in files and read back. parse fills
 * the fields of the instance it is called on and returns that instance, or null when the line is
 * malformed; toString writes the same layout, ending with a newline. containsAddress lets a caller
 * test whether an address falls inside the range.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.utils.LogUtil;

/**
 * One line of the tab-separated symtab text: hex address, hex end, name, an optional
 * "file:line[-endLine]" field and an optional extra field.
 */
public final class Symbol {
    /**
     * -1 marks an unset address; toString refuses to write such a symbol and returns null.
     */
    private long address = -1;
    private long end = 0;
    private String name = null;
    private String file = null;
    private long line = -1;
    /**
     * -1 means no end line, and then toString writes only the start line.
     */
    private long endLine = -1;
    private String extra = null;

    public final boolean hasName() {
        if (this.name != null) {
            return true;
        }
        return false;
    }

    public final long getAddress() {
        return this.address;
    }

    public final long getEnd() {
        return this.end;
    }

    public final String getName() {
        return this.name;
    }

    public final String getFile() {
        return this.file;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final void setAddress(long address) {
        this.address = address;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setFile(String file) {
        this.file = file;
    }

    public final void setLine(long line) {
        this.line = line;
    }

    public final void setEndLine(long endLine) {
        this.endLine = endLine;
    }

    public final Symbol parse(String str) {
        // Only the first line is parsed; anything after a newline is ignored.
        if (str.contains("\n")) {
            str = str.substring(0, str.indexOf("\n"));
        }
        String[] split = str.split("\t");
        if (split.length < 3) {
            LogUtil.error("Failed to parse the string：%s", str);
            return null;
        }
        // Address and end are hex without a prefix; bad hex throws NumberFormatException, which is
        // not caught here.
        this.address = Long.parseLong(split[0], 16);
        this.end = Long.parseLong(split[1], 16);
        this.name = split[2];
        if (this.name.equals("NoFunction")) {
            this.name = null;
        }
        if (split.length > 3) {
            int lastIndexOf = split[3].lastIndexOf(":");
            if (-1 == lastIndexOf) {
                LogUtil.error("Failed to parse the string：%s", str);
                return null;
            }
            this.file = split[3].substring(0, lastIndexOf);
            String[] split2 = split[3].substring(lastIndexOf + 1).split("-");
            // A leading dash, as in "f.c:-7", splits to ["", "7"] and stores line -7.
            if (split2[0].isEmpty()) {
                this.line = Long.parseLong(split2[1]) * -1;
            } else {
                this.line = Long.parseLong(split2[0]);
                if (split2.length > 1) {
                    this.endLine = Long.parseLong(split2[1]);
                }
            }
            // The extra field is read only when a file field is present, matching toString, which
            // writes it only after the file.
            if (split.length > 4) {
                this.extra = split[4];
            }
        }
        return this;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        if (-1 != this.address) {
            sb.append(Long.toHexString(this.address));
            sb.append("\t");
            sb.append(Long.toHexString(this.end));
            sb.append("\t");
            if (this.name != null) {
                sb.append(this.name);
            } else {
                sb.append("NoFunction");
            }
            if (this.file != null) {
                sb.append("\t");
                sb.append(this.file);
                sb.append(":");
                // The line is written even when it is still -1, unlike the end line.
                sb.append(this.line);
                if (-1 != this.endLine) {
                    sb.append("-");
                    sb.append(this.endLine);
                }
                if (this.extra != null) {
                    sb.append("\t");
                    sb.append(this.extra);
                }
            }
        } else {
            LogUtil.error("The symbol has no address!");
            return null;
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * True only for address <= addr < end, so end acts as an exclusive upper bound here. A fresh
     * Symbol (address -1, end 0) contains no non-negative address.
     */
    public final boolean containsAddress(long addr) {
        boolean inRange = true;
        if (addr < this.address) {
            inRange = false;
        }
        if (addr >= this.end) {
            return false;
        }
        return inRange;
    }
}
