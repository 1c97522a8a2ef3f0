/*
 * Carries the values that describe one parsed library. They sit in final fields, are set once by
 * the constructor and are exposed only through getters, so an instance never changes after it is
 * built. The symbol table is held by reference, so whoever builds the instance still owns that
 * table and closes it after SymtabFileWriter.create has read it.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * What SymtabFileWriter.create needs to name and write one symbol file. The file type is compared
 * by identity there, so an ELF file passes the literal "ELF".
 */
public final class SymbolFileInfo {
   private final String fileType;
   /**
    * The word size of the file. ELF output shows it as Format ELF/32-Bit or ELF/64-Bit.
    */
   private final long bits;
   private final String arch;
   private final String filePath;
   private final String moduleName;
   private final String sha1;
   private final String soVersion;
   /**
    * A Mach-O file passes a UUID and may leave sha1 and soVersion null. The writer then names its
    * output after the UUID.
    */
   private final String uuid;
   private final String toolVersion;
   private final SymbolTable symbolTable;
   /**
    * Subtracted from each symbol address when the file is written. With base 0x1000, a symbol at
    * 0x1100 is written as 100.
    */
   private final long baseAddress;

   public SymbolFileInfo(String fileType, long bits, String arch, String filePath, String moduleName, String sha1,
         String soVersion, String uuid, String toolVersion, SymbolTable symbolTable, long baseAddress) {
      this.fileType = fileType;
      this.bits = bits;
      this.arch = arch;
      this.filePath = filePath;
      this.moduleName = moduleName;
      this.sha1 = sha1;
      this.soVersion = soVersion;
      this.uuid = uuid;
      this.toolVersion = toolVersion;
      this.symbolTable = symbolTable;
      this.baseAddress = baseAddress;
   }

   public final String getFileType() {
      return this.fileType;
   }

   public final long getBits() {
      return this.bits;
   }

   public final String getArch() {
      return this.arch;
   }

   public final String getFilePath() {
      return this.filePath;
   }

   public final String getModuleName() {
      return this.moduleName;
   }

   public final String getSha1() {
      return this.sha1;
   }

   public final String getSoVersion() {
      return this.soVersion;
   }

   public final String getUuid() {
      return this.uuid;
   }

   public final String getToolVersion() {
      return this.toolVersion;
   }

   public final SymbolTable getSymbolTable() {
      return this.symbolTable;
   }

   public final long getBaseAddress() {
      return this.baseAddress;
   }
}
