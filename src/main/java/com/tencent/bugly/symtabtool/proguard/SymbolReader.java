/*
 * Reads a run of fixed-layout binary entries through BinaryFileReader and turns the kept ones into
 * sorted Symbols. readSymbols drives the whole path: it opens the file, seeks to the table offset,
 * reads symbolCount entries with readRawSymbol, resolves names through the StringTable, closes the
 * file, sorts, and then gives zero-size symbols an end. The reader handle lives in a field and is
 * reopened for each readSymbols call.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Reads raw symbol entries from a binary file in the given byte order. It keeps only entries whose
 * low four info bits are 2 and whose value is non-zero, and turns each into a Symbol with an
 * address and an end.
 */
public final class SymbolReader {
    private String filePath = null;
    /**
     * Selects the entry layout in readRawSymbol; only 32 and 64 are recognised.
     */
    private long bits = 0;
    /**
     * Passed unchanged to BinaryFileReader to set the byte order of every read.
     */
    private long endian = 0;
    private BinaryFileReader file = null;

    /**
     * One entry as read, before filtering; info keeps the whole byte, of which readSymbols uses
     * the low four bits.
     */
    public static final class RawSymbol {
        private long nameIndex = 0;
        private long info = 0;
        private long value = 0;
        private long size = 0;

        public final void setNameIndex(long nameIndex) {
            this.nameIndex = nameIndex;
        }

        public final void setInfo(long info) {
            this.info = info;
        }

        public final void setValue(long value) {
            this.value = value;
        }

        public final void setSize(long size) {
            this.size = size;
        }

        public final long getNameIndex() {
            return this.nameIndex;
        }

        public final long getInfo() {
            return this.info;
        }

        public final long getValue() {
            return this.value;
        }

        public final long getSize() {
            return this.size;
        }
    }

    public SymbolReader(String filePath, long bits, long endian) {
        this.filePath = filePath;
        this.bits = bits;
        this.endian = endian;
    }

    /**
     * Closes any previous handle before reopening; the field is cleared only when close reports
     * success. A constructor exception is logged and reported as false.
     */
    private boolean openFile() {
        if (this.file != null && this.file.close()) {
            this.file = null;
        }
        try {
            this.file = new BinaryFileReader(this.filePath, this.endian);
            return true;
        } catch (Exception e) {
            LogUtil.logException(e);
            return false;
        }
    }

    /**
     * The two widths order fields differently: 32-bit reads name index, value and size as words,
     * then info, one skipped byte and one skipped half; 64-bit reads name index, info, the skipped
     * byte and half, then value and size as xwords.
     */
    private RawSymbol readRawSymbol() {
        try {
            RawSymbol rawSymbol = new RawSymbol();
            rawSymbol.setNameIndex(this.file.readWord());
            if (32 == this.bits) {
                rawSymbol.setValue(this.file.readWord());
                rawSymbol.setSize(this.file.readWord());
                rawSymbol.setInfo(this.file.readByte());
                this.file.readByte();
                this.file.readHalf();
            } else if (64 == this.bits) {
                rawSymbol.setInfo(this.file.readByte());
                this.file.readByte();
                this.file.readHalf();
                rawSymbol.setValue(this.file.readXword());
                rawSymbol.setSize(this.file.readXword());
            } else {
                LogUtil.error("File format error");
            }
            return rawSymbol;
        } catch (IOException e) {
            // A null here makes readSymbols abandon the whole table.
            LogUtil.logException(e);
            return null;
        }
    }

    /**
     * Returns null when opening, seeking or reading an entry fails. Otherwise it returns the kept
     * symbols, ordered by address and then by end.
     */
    public final Vector<Symbol> readSymbols(long tableOffset, long symbolCount, StringTable stringTable) {
        if (!openFile()) {
            if (this.file != null && this.file.close()) {
                this.file = null;
            }
            return null;
        } else if (!this.file.seek(tableOffset)) {
            if (this.file != null && this.file.close()) {
                this.file = null;
            }
            return null;
        } else {
            Vector<RawSymbol> rawSymbols = new Vector<>();
            // Every entry is read before any filtering, so a single read failure discards all of
            // them.
            for (int i = 0; i < symbolCount; i++) {
                RawSymbol rawSymbol = readRawSymbol();
                if (rawSymbol == null) {
                    if (this.file != null && this.file.close()) {
                        this.file = null;
                    }
                    return null;
                }
                rawSymbols.add(rawSymbol);
            }
            Vector<Symbol> symbols = new Vector<>();
            for (int i = 0; i < rawSymbols.size(); i++) {
                RawSymbol rawSymbol = rawSymbols.get(i);
                // keep symbols of type 2 (low four bits of info) that have a non-zero value
                if (2 == (rawSymbol.getInfo() & 15) && rawSymbol.getValue() != 0) {
                    Symbol symbol = new Symbol();
                    // The name is looked up in the string table by the entry's name index.
                    symbol.setName(stringTable.readString(rawSymbol.getNameIndex()));
                    symbol.setAddress(rawSymbol.getValue());
                    // End is exclusive: value 0x400 with size 0x20 gives end 0x420.
                    symbol.setEnd(symbol.getAddress() + rawSymbol.getSize());
                    symbols.add(symbol);
                }
            }
            if (this.file != null && this.file.close()) {
                this.file = null;
            }
            // Ties on address are broken by end, so (0x400, 0x420) sorts before (0x400, 0x440).
            Collections.sort(symbols, new Comparator<Symbol>() {
                @Override
                public final int compare(Symbol symbol, Symbol symbol2) {
                    long address;
                    long address2;
                    if (symbol.getAddress() == symbol2.getAddress()) {
                        address = symbol.getEnd();
                        address2 = symbol2.getEnd();
                    } else {
                        address = symbol.getAddress();
                        address2 = symbol2.getAddress();
                    }
                    return Long.compare(address, address2);
                }
            });
            // a symbol without size ends where the next one starts
            for (int i = 0; i < symbols.size(); i++) {
                Symbol symbol = symbols.elementAt(i);
                // E.g. a zero-size symbol at 0x500 followed by one at 0x540 gets end 0x540; the
                // last symbol, or one followed by an equal address, keeps its end equal to its
                // address.
                if (symbol.getEnd() == symbol.getAddress()) {
                    if (i + 1 < symbols.size()) {
                        symbol.setEnd(symbols.elementAt(i + 1).getAddress());
                    }
                }
            }
            return symbols;
        }
    }
}
