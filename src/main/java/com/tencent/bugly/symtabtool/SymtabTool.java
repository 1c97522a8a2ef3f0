/*
 * Turns each command-line path into a symbol file. writeSymbolFile checks the ELF magic, parses
 * the file with ElfParser, packs its bits, architecture, build ID, version and symbol table into a
 * SymbolFileInfo, and hands that to SymtabFileWriter. A failing path is logged and the loop goes
 * on, so one bad file only turns the exit code to 1.
 */
package com.tencent.bugly.symtabtool;

import com.tencent.bugly.symtabtool.common.utils.LogUtil;
import com.tencent.bugly.symtabtool.proguard.ElfHeader;
import com.tencent.bugly.symtabtool.proguard.ElfParser;
import com.tencent.bugly.symtabtool.proguard.SymbolFileInfo;
import com.tencent.bugly.symtabtool.proguard.SymtabFileWriter;

import java.io.File;

/**
 * The command line: writes a symbol file beside each ELF shared library it is given.
 */
public final class SymtabTool {
   public static final String TOOL_VERSION = "1.0.0";

   private SymtabTool() {
   }

   public static void main(String[] args) {
      // System.exit hands run's code to the shell, so a script sees 1 when any path failed.
      System.exit(run(args));
   }

   // Returns the exit code: 0 when every file was written, else 1.
   static int run(String[] args) {
      if (args.length == 0) {
         LogUtil.error("Usage: java -jar symtabtool.jar path/to/libfoo.so [more.so ...]");
         return 1;
      }

      int exitCode = 0;
      for (String path : args) {
         if (!writeSymbolFile(path)) {
            exitCode = 1;
         }
      }

      return exitCode;
   }

   private static boolean writeSymbolFile(String path) {
      if (!ElfHeader.isElfFile(path)) {
         LogUtil.error("Skipped, not an ELF file: %s", path);
         return false;
      }

      ElfParser parser = ElfParser.parse(path);
      if (parser == null) {
         LogUtil.error("Failed to parse %s", path);
         return false;
      }

      SymbolFileInfo info = new SymbolFileInfo("ELF", parser.getBits(), parser.getArch(), path, new File(path).getName(),
            parser.getBuildId(), parser.getVersion(), null, TOOL_VERSION, parser.getSymbolTable(), 0L);
      SymtabFileWriter writer = SymtabFileWriter.create(info);
      // The table is closed right after create and before the null check, so it is closed whether
      // or not writing succeeded.
      parser.getSymbolTable().close();
      if (writer == null) {
         LogUtil.error("Failed to write the symbol file of %s", path);
         return false;
      }

      LogUtil.info("Wrote %s", writer.getSymtabPath());
      return true;
   }
}
