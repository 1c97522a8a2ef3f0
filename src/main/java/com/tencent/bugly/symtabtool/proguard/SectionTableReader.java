/*
 * Reads an ELF section header table and turns it into a map from section name to offset, size and
 * entry size. readSections opens its own reader, seeks to the table and reads count entries
 * through readSectionHeader. It then resolves each entry's name through the section at nameIndex.
 * Every exit path closes the reader, and any failure returns null rather than a partial map.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public final class SectionTableReader {
   private String filePath = null;
   private long bits = 0L;
   private long endian = 0L;
   private BinaryFileReader file = null;

   public SectionTableReader(String filePath, long bits, long endian) {
      this.filePath = filePath;
      this.bits = bits;
      this.endian = endian;
   }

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
    * Follows the ELF section header layout: name index, type, flags, address, offset, size, link,
    * info, alignment and entry size. Fields with no setter are read only to advance. Flags,
    * address, offset, size, alignment and entry size are 4 bytes in 32-bit files and 8 in 64-bit
    * ones. Returns null for an unknown word size or a read error.
    */
   private Section readSectionHeader() {
      Section header = new Section();

      try {
         header.setName(this.file.readWord());
         this.file.readWord();
         if (32L == this.bits) {
            this.file.readWord();
            header.setAddress(this.file.readWord());
            header.setOffset(this.file.readWord());
            header.setSize(this.file.readWord());
         } else if (64L == this.bits) {
            this.file.readXword();
            header.setAddress(this.file.readXword());
            header.setOffset(this.file.readXword());
            header.setSize(this.file.readXword());
         } else {
            LogUtil.error("File format error");
            return null;
         }

         this.file.readWord();
         this.file.readWord();
         if (32L == this.bits) {
            this.file.readWord();
            header.setEntrySize(this.file.readWord());
         } else {
            if (64L != this.bits) {
               LogUtil.error("File format error");
               return null;
            }

            this.file.readXword();
            header.setEntrySize(this.file.readXword());
         }

         return header;
      } catch (IOException e) {
         LogUtil.logException(e);
         return null;
      }
   }

   /**
    * offset, count and nameIndex are the values taken from the ELF header.
    */
   public final HashMap<String, Section> readSections(long offset, long count, long nameIndex) {
      if (!this.openFile()) {
         if (this.file != null && this.file.close()) {
            this.file = null;
         }

         return null;
      }

      if (!this.file.seek(offset)) {
         if (this.file != null && this.file.close()) {
            this.file = null;
         }

         return null;
      }

      Vector<Section> headers = new Vector<>();
      for (int index = 0; index < count; index++) {
         Section header = this.readSectionHeader();
         if (header == null) {
            if (this.file != null && this.file.close()) {
               this.file = null;
            }

            return null;
         }

         headers.add(header);
      }

      // Checked only after all entries are read, so nameIndex must lie in 0..count-1.
      if (nameIndex < 0L || nameIndex >= headers.size()) {
         LogUtil.error("Section name index out of range");
         if (this.file != null && this.file.close()) {
            this.file = null;
         }

         return null;
      }

      // The section at nameIndex holds the section names.
      Section namesHeader = headers.get((int) nameIndex);
      StringTable names = new StringTable(this.filePath, namesHeader.getOffset(), namesHeader.getSize());
      HashMap<String, Section> sections = new HashMap<>();
      // Name values are offsets into the names section. When two sections share a name, the map
      // keeps only the later one, and the address is not copied into the map.
      for (Section header : headers) {
         String name = names.readString(header.getName());
         Section section = new Section();
         section.setOffset(header.getOffset());
         section.setSize(header.getSize());
         section.setEntrySize(header.getEntrySize());
         sections.put(name, section);
      }

      // Releases the mapped names data before the reader is closed.
      if (names.buffer != null) {
         names.buffer = null;
      }

      if (this.file != null && this.file.close()) {
         this.file = null;
      }

      return sections;
   }
}
