/*
 * Writes a symtab text file beside the input file from the data a SymbolFileInfo carries. create
 * copies that data into fields and immediately calls writeSymtab, which builds the output path
 * from the fields that suit the file type, writes a HeaderWriter header and then every symbol from
 * the table's nextSymbol, shifted by the base address. A writer is returned only when the file was
 * written, and it exposes the resulting path.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public final class SymtabFileWriter {
    private String fileName = null;
    private String dirPath = null;
    private String symtabPath = null;
    private String moduleName = null;
    private String arch = null;
    private String uuid = null;
    private String sha1 = null;
    private String soVersion = null;
    private String fileType = null;
    private String bits = null;
    private String toolVersion = null;
    private HeaderWriter header = null;

    /**
     * Null when the name fields were incomplete.
     */
    public final String getSymtabPath() {
        return this.symtabPath;
    }

    private boolean writeSymtab(SymbolTable symbolTable, long baseAddress) {
        if ("ELF" == this.fileType) {
            if (this.dirPath == null || this.arch == null || this.moduleName == null) {
                this.symtabPath = null;
            } else {
                // ELF names use the architecture, then the encoded module name, then SHA-1; Mach-O
                // names put the module first and end with the UUID.
                this.symtabPath = this.dirPath + "buglySymbol&" + this.arch + "&" + Utils.urlEncodeString(this.moduleName) + "&" + this.sha1 + ".symbol";
            }
        } else if ("Mach-O" != this.fileType) {
            // Any file type other than these two aborts before a file is opened.
            LogUtil.error("SymtabFile: Type of the file is unknown!");
            return false;
        } else if (this.dirPath == null || this.arch == null || this.moduleName == null || this.uuid == null) {
            this.symtabPath = null;
        } else {
            this.symtabPath = this.dirPath + "buglySymbol&" + Utils.urlEncodeString(this.moduleName) + "&" + this.arch + "&" + this.uuid + ".symbol";
        }
        if (this.symtabPath == null) {
            LogUtil.error("SymtabFile: The info to construct name of the symtab file is not enough!");
            return false;
        }
        LogUtil.info("Begin to create symtab file: %s", this.symtabPath);
        BufferedWriter openFileWriter = FileHelper.openFileWriter(new File(this.symtabPath));
        if (openFileWriter == null) {
            LogUtil.error("SymtabFile: Failed to open symtab file!");
            return false;
        }
        try {
            // Header lines go out in this fixed order; the symbol count is read before the first
            // nextSymbol call, so for a table not yet merged it is the number accepted by
            // addSymbol.
            this.header = new HeaderWriter();
            this.header.addEntry("File", this.fileName);
            this.header.addEntry("Format", this.fileType + "/" + this.bits);
            this.header.addEntry("Arch", this.arch);
            this.header.addEntry("Symbols", Long.toString(symbolTable.getCount()));
            this.header.addEntry("Tool Version", this.toolVersion);
            this.header.addEntry("File Version", "1.4");
            if ("ELF" == this.fileType) {
                if (this.soVersion != null) {
                    this.header.addEntry("SO Version", this.soVersion);
                }
                // ELF headers carry SHA-1 and an optional SO version, Mach-O headers the UUID.
                this.header.addEntry("SHA-1", this.sha1);
            } else if ("Mach-O" == this.fileType) {
                this.header.addEntry("UUID", this.uuid);
            }
            this.header.addEntry("Built Time", Utils.getDateTime());
            // The null value renders as a bare "Symbol table:" line that marks where symbol lines
            // begin.
            this.header.addEntry("Symbol table", null);
            String headerText = this.header.toString();
            if (headerText == null) {
                LogUtil.error("SymtabFile: Failed to construct header of symtab file!");
                return false;
            }
            openFileWriter.write(headerText);
            while (true) {
                Symbol nextSymbol = symbolTable.nextSymbol();
                if (nextSymbol == null) {
                    break;
                }
                if (this.fileType.equals("ELF")) {
                    // ELF adds the base and other types subtract it. The end is shifted like an
                    // address, e.g. base 0x1000 turns address 0x200 into 0x1200.
                    nextSymbol.setAddress(nextSymbol.getAddress() + baseAddress);
                    nextSymbol.setEnd(nextSymbol.getEnd() + baseAddress);
                } else {
                    nextSymbol.setAddress(nextSymbol.getAddress() - baseAddress);
                    nextSymbol.setEnd(nextSymbol.getEnd() - baseAddress);
                }
                // Mach-O file paths keep only their last component, e.g. "/src/app/main.m" becomes
                // "main.m"; a path whose only slash is at index 0 is left unchanged.
                if ("Mach-O" == this.fileType) {
                    String file = nextSymbol.getFile();
                    if (file != null) {
                        int lastIndexOf = file.lastIndexOf("/");
                        if (lastIndexOf > 0) {
                            nextSymbol.setFile(file.substring(lastIndexOf + 1));
                        }
                    }
                }
                openFileWriter.write(nextSymbol.toString());
            }
        } catch (IOException e) {
            LogUtil.logException(e);
            return false;
        } finally {
            // Closes the writer on every exit, including the early return for a failed header.
            FileHelper.closeFile(openFileWriter);
        }
        LogUtil.info("Successfully created symtab file!");
        return true;
    }

    /**
     * Instances come only from create.
     */
    private SymtabFileWriter() {
    }

    /**
     * Returns null when the symtab file cannot be written. A width other than 32 or 64 is logged,
     * and the width is recorded as "null-Bit" because a null string is joined as "null".
     */
    public static SymtabFileWriter create(SymbolFileInfo symbolFileInfo) {
        SymtabFileWriter symtabFileWriter = new SymtabFileWriter();
        symtabFileWriter.fileType = symbolFileInfo.getFileType();
        long fileBits = symbolFileInfo.getBits();
        // A 32 or 64 width is recorded as its decimal text, giving a header format such as
        // "ELF/64-Bit".
        if (32 == fileBits) {
            symtabFileWriter.bits = Long.toString(fileBits);
        } else if (64 == fileBits) {
            symtabFileWriter.bits = Long.toString(fileBits);
        } else {
            LogUtil.error("SymtabFile: The file-format is not acceptable!");
        }
        symtabFileWriter.bits = symtabFileWriter.bits + "-Bit";
        symtabFileWriter.arch = symbolFileInfo.getArch();
        symtabFileWriter.fileName = symbolFileInfo.getFilePath();
        // The absolute parent directory with a trailing separator, so an input "a/lib.so" puts the
        // symtab in the absolute path of "a".
        symtabFileWriter.dirPath = new File(symtabFileWriter.fileName).getAbsoluteFile().getParent() + File.separator;
        symtabFileWriter.moduleName = symbolFileInfo.getModuleName();
        symtabFileWriter.sha1 = symbolFileInfo.getSha1();
        symtabFileWriter.soVersion = symbolFileInfo.getSoVersion();
        symtabFileWriter.uuid = symbolFileInfo.getUuid();
        symtabFileWriter.toolVersion = symbolFileInfo.getToolVersion();
        // Writing happens here, so any returned instance already has its file written.
        if (!symtabFileWriter.writeSymtab(symbolFileInfo.getSymbolTable(), symbolFileInfo.getBaseAddress())) {
            return null;
        }
        return symtabFileWriter;
    }
}
