/*
 * Holds the values of one section header as mutable fields that are filled through setters. Until
 * a setter runs, name, address and offset read -1, and size and entry size read 0.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * One entry of the ELF section header table: name index, address, file offset, size and entry
 * size.
 */
public final class Section {
   private long name = -1L;
   private long address = -1L;
   private long offset = -1L;
   /**
    * Size starts at 0 rather than -1, so a section whose size was never set reads as empty rather
    * than as a marker value.
    */
   private long size = 0L;
   private long entrySize = 0L;

   public final long getName() {
      return this.name;
   }

   public final long getOffset() {
      return this.offset;
   }

   public final long getSize() {
      return this.size;
   }

   public final long getEntrySize() {
      return this.entrySize;
   }

   public final void setName(long name) {
      this.name = name;
   }

   public final void setOffset(long offset) {
      this.offset = offset;
   }

   public final void setAddress(long address) {
      this.address = address;
   }

   public final void setSize(long size) {
      this.size = size;
   }

   public final void setEntrySize(long entrySize) {
      this.entrySize = entrySize;
   }
}
