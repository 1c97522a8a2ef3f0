/*
 * A plain mutable holder: every field starts at null or 0, and each getter and setter reads or
 * writes its field with no checks. DwarfSymbolReader.read maps each offset and size pair from the
 * file at filePath. A section left unset, other than .debug_ranges, is therefore mapped as 0 bytes
 * at offset 0.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * Where the DWARF sections of a file lie: the offset and size of .debug_abbrev, .debug_info,
 * .debug_line, .debug_ranges and .debug_str. ElfParser fills it and DwarfSymbolReader reads it;
 * .debug_ranges keeps size 0 when the file has none.
 */
public final class DwarfInfo {
   /**
    * All sections are mapped from this one path, so every offset here is a file offset in it.
    */
   private String filePath = null;
   private long abbrevOffset = 0L;
   private long abbrevSize = 0L;
   /**
    * infoSize becomes the limit of the mapped .debug_info, which ends the loop over units.
    */
   private long infoOffset = 0L;
   private long infoSize = 0L;
   /**
    * lineSize is the size of the mapped .debug_line that each DW_AT_stmt_list offset indexes into.
    */
   private long lineOffset = 0L;
   private long lineSize = 0L;
   /**
    * rangesOffset is not used while rangesSize is 0.
    */
   private long rangesOffset = 0L;
   private long rangesSize = 0L;
   /**
    * .debug_str holds the names that DW_FORM_strp attributes point at by offset.
    */
   private long strOffset = 0L;
   private long strSize = 0L;

   public final String getFilePath() {
      return this.filePath;
   }

   public final void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public final long getAbbrevOffset() {
      return this.abbrevOffset;
   }

   public final void setAbbrevOffset(long abbrevOffset) {
      this.abbrevOffset = abbrevOffset;
   }

   public final long getAbbrevSize() {
      return this.abbrevSize;
   }

   public final void setAbbrevSize(long abbrevSize) {
      this.abbrevSize = abbrevSize;
   }

   public final long getInfoOffset() {
      return this.infoOffset;
   }

   public final void setInfoOffset(long infoOffset) {
      this.infoOffset = infoOffset;
   }

   public final long getInfoSize() {
      return this.infoSize;
   }

   public final void setInfoSize(long infoSize) {
      this.infoSize = infoSize;
   }

   public final long getLineOffset() {
      return this.lineOffset;
   }

   public final void setLineOffset(long lineOffset) {
      this.lineOffset = lineOffset;
   }

   public final long getLineSize() {
      return this.lineSize;
   }

   public final void setLineSize(long lineSize) {
      this.lineSize = lineSize;
   }

   public final long getRangesOffset() {
      return this.rangesOffset;
   }

   public final void setRangesOffset(long rangesOffset) {
      this.rangesOffset = rangesOffset;
   }

   public final long getRangesSize() {
      return this.rangesSize;
   }

   public final void setRangesSize(long rangesSize) {
      this.rangesSize = rangesSize;
   }

   public final long getStrOffset() {
      return this.strOffset;
   }

   public final void setStrOffset(long strOffset) {
      this.strOffset = strOffset;
   }

   public final long getStrSize() {
      return this.strSize;
   }

   public final void setStrSize(long strSize) {
      this.strSize = strSize;
   }
}
