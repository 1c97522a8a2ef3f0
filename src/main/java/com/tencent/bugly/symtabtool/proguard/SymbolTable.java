/*
 * Collects symbols and returns them one at a time in address order, using temporary files to bound
 * memory when useTempFiles is set. addSymbol buffers symbols and spills each full buffer as a
 * sorted temp file; merge then combines all spilled files, plus any earlier merged output, into
 * one symtab temp file, dropping overlapping and low-address symbols. nextSymbol merges on its
 * first call if needed and streams parsed lines from that file. close releases the reader and
 * deletes the output, so the expected order is adding, then reading, then close.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class SymbolTable {
    /**
     * When false, symbols stay in memory: merge only sorts them and nextSymbol walks them with
     * cursor.
     */
    private static boolean useTempFiles = true;
    private File symtabFile = null;
    private BufferedReader reader = null;
    private Vector<File> tempFiles = null;
    /**
     * Counts symbols accepted by addSymbol until merge resets it to the number actually written.
     */
    private long count = 0;
    private Vector<Symbol> symbols = new Vector<>();
    /**
     * Compares addresses only, so in the merge TreeMap two symbols with the same address are one
     * key.
     */
    private final Comparator<Symbol> addressComparator = new Comparator<Symbol>() {
        @Override
        public final int compare(Symbol first, Symbol second) {
            return Long.compare(first.getAddress(), second.getAddress());
        }
    };
    private int cursor = 0;

    public final long getCount() {
        return this.count;
    }

    public final boolean isEmpty() {
        return 0 == this.count;
    }

    public final Symbol nextSymbol() {
        if (useTempFiles) {
            if (this.reader == null) {
                boolean opened = false;
                if (useTempFiles) {
                    // Uses an existing merged file, or merges first when something is buffered or
                    // spilled; with nothing added the call returns null.
                    if (this.symtabFile != null || (!this.symbols.isEmpty() || !this.tempFiles.isEmpty()) && merge()) {
                        this.reader = FileHelper.openFileReader(this.symtabFile);
                        if (this.reader == null) {
                            LogUtil.error("SymbolTable: Failed to open symtab file！");
                        } else {
                            opened = true;
                        }
                    }
                } else {
                    this.cursor = 0;
                    opened = true;
                }
                if (!opened) {
                    return null;
                }
            }
            Symbol readSymbol = readSymbol(this.reader);
            // At end of file the reader is closed and cleared, so a later call reopens the file
            // and starts again from the first symbol.
            if (readSymbol == null) {
                FileHelper.closeFile(this.reader);
                this.reader = null;
            }
            return readSymbol;
        }
        // The cursor keeps growing past the end, so once exhausted every call returns null.
        int i = this.cursor;
        this.cursor = i + 1;
        if (i >= this.symbols.size()) {
            return null;
        }
        return this.symbols.elementAt(i);
    }

    public final boolean merge() {
        if (useTempFiles) {
            // The still-buffered symbols become one more sorted temp file first.
            if (!spillToTempFile(this.symbols)) {
                return false;
            }
            // Earlier merged output joins the inputs, so it is folded in and deleted with the
            // other temp files.
            if (this.symtabFile != null) {
                this.tempFiles.add(this.symtabFile);
            }
            this.count = 0;
            this.symtabFile = FileHelper.createTempFile("symtab", ".symtab");
            if (this.reader != null) {
                FileHelper.closeFile(this.reader);
                this.reader = null;
            }
            Vector<BufferedReader> openFiles = FileHelper.openFiles(this.tempFiles);
            if (openFiles == null) {
                LogUtil.error("SymbolTable: Failed to open temp file！");
                return false;
            }
            BufferedWriter openFileWriter = FileHelper.openFileWriter(this.symtabFile);
            if (openFileWriter == null) {
                LogUtil.error("SymbolTable: Failed to open symtab file！");
                FileHelper.closeFiles(openFiles);
                return false;
            }
            // Holds the current head symbol of each open file keyed by address, so firstEntry
            // gives the smallest address across all files.
            TreeMap<Symbol, BufferedReader> treeMap = new TreeMap<>(this.addressComparator);
            seedMap(treeMap, openFiles);
            // merge the sorted files, skipping symbols inside the range last written
            Symbol lastWritten = new Symbol();
            while (!treeMap.isEmpty()) {
                Map.Entry<Symbol, BufferedReader> firstEntry = treeMap.firstEntry();
                Symbol current = firstEntry.getKey();
                // E.g. after writing 0x1000 to 0x1040, a symbol at 0x1020 is dropped while one at
                // 0x1040 is kept, since the end is exclusive; the fresh initial Symbol contains no
                // address, and addresses below 256 are never written.
                if (!lastWritten.containsAddress(current.getAddress()) && current.getAddress() >= 256) {
                    writeSymbol(openFileWriter, current);
                    this.count++;
                    lastWritten = current;
                }
                BufferedReader bufferedReader = firstEntry.getValue();
                treeMap.remove(current);
                Symbol readSymbol = readSymbol(bufferedReader);
                // Refills from the same file, skipping lines whose address is already a key; a
                // file that runs out simply leaves the map.
                while (true) {
                    if (readSymbol != null) {
                        if (!treeMap.containsKey(readSymbol)) {
                            treeMap.put(readSymbol, bufferedReader);
                            break;
                        }
                        readSymbol = readSymbol(bufferedReader);
                    } else {
                        break;
                    }
                }
            }
            FileHelper.closeFiles(openFiles);
            deleteTempFiles();
            // A close failure is only logged and merge still reports success.
            if (!FileHelper.closeFile(openFileWriter)) {
                LogUtil.error("SymbolTable: Failed to close symtab file！");
            }
            return true;
        }
        Collections.sort(this.symbols, this.addressComparator);
        return true;
    }

    /**
     * Takes from each file its first symbol whose address is not yet a key; a file whose lines all
     * collide is read to the end and contributes nothing. It always returns true.
     */
    private boolean seedMap(TreeMap<Symbol, BufferedReader> treeMap, Vector<BufferedReader> vector) {
        Iterator<BufferedReader> it = vector.iterator();
        while (it.hasNext()) {
            BufferedReader next = it.next();
            for (Symbol readSymbol = readSymbol(next); readSymbol != null; readSymbol = readSymbol(next)) {
                if (!treeMap.containsKey(readSymbol)) {
                    treeMap.put(readSymbol, next);
                    break;
                }
            }
        }
        return true;
    }

    private void deleteTempFiles() {
        Iterator<File> it = this.tempFiles.iterator();
        while (it.hasNext()) {
            it.next().delete();
        }
        this.tempFiles.clear();
    }

    public final void close() {
        if (this.reader != null) {
            FileHelper.closeFile(this.reader);
            this.reader = null;
        }
        if (this.symtabFile != null) {
            this.symtabFile.delete();
            this.symtabFile = null;
        }
    }

    /**
     * Returns null at end of file, on an IOException, or when parse rejects the line, and callers
     * treat each case as the end of that file.
     */
    private static Symbol readSymbol(BufferedReader bufferedReader) {
        try {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                return null;
            }
            return new Symbol().parse(readLine);
        } catch (IOException e) {
            LogUtil.logException(e);
            return null;
        }
    }

    /**
     * A symbol with no address gives a null string and is reported as a failure.
     */
    private static boolean writeSymbol(BufferedWriter bufferedWriter, Symbol symbol) {
        if (symbol.toString() == null) {
            LogUtil.error("SymbolTable: Failed to write symbol to file！");
            return false;
        }
        try {
            bufferedWriter.write(symbol.toString());
            return true;
        } catch (IOException e) {
            LogUtil.logException(e);
            return false;
        }
    }

    /**
     * An empty list succeeds without creating a file. The file is registered in tempFiles before
     * it is written, so deleteTempFiles removes it even after a failed write.
     */
    private boolean spillToTempFile(Vector<Symbol> vector) {
        if (vector.isEmpty()) {
            return true;
        }
        Collections.sort(vector, this.addressComparator);
        File createTempFile = FileHelper.createTempFile("symtab", null);
        if (createTempFile == null) {
            return false;
        }
        this.tempFiles.add(createTempFile);
        BufferedWriter openFileWriter = FileHelper.openFileWriter(createTempFile);
        if (openFileWriter == null) {
            LogUtil.error("SymbolTable: Failed to open file！");
            return false;
        }
        Iterator<Symbol> it = vector.iterator();
        while (it.hasNext()) {
            if (!writeSymbol(openFileWriter, it.next())) {
                LogUtil.error("SymbolTable: Failed to write symbol to file！");
                FileHelper.closeFile(openFileWriter);
                return false;
            }
        }
        if (!FileHelper.closeFile(openFileWriter)) {
            LogUtil.warn("SymbolTable: Failed to close file！");
        }
        return true;
    }

    public SymbolTable() {
        this.count = 0;
        this.tempFiles = new Vector<>();
    }

    public final boolean addSymbol(Symbol symbol) {
        if (symbol == null) {
            return false;
        }
        // Addresses below 256 count as success but are neither stored nor counted.
        if (symbol.getAddress() < 256) {
            return true;
        }
        // With temp files on, a full buffer of 100000 is spilled and cleared before the new symbol
        // goes in, so the buffer never holds more than that.
        if (useTempFiles && this.symbols.size() >= 100000) {
            if (!spillToTempFile(this.symbols)) {
                return false;
            }
            this.symbols.clear();
        }
        this.count++;
        return this.symbols.add(symbol);
    }

    /**
     * Stops at the first failure; symbols added before it stay in the table.
     */
    public final boolean addSymbols(Vector<Symbol> vector) {
        if (vector == null) {
            return false;
        }
        Iterator<Symbol> it = vector.iterator();
        while (it.hasNext()) {
            if (!addSymbol(it.next())) {
                return false;
            }
        }
        return true;
    }
}
