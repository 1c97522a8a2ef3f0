/*
 * Reads the fixed header at the start of an ELF file. It checks the four magic bytes and takes the
 * word size and byte order from the identification bytes. It maps the machine field to an ABI name
 * and keeps the section header table's offset, entry count and name-section index. The static
 * parse method is the only way to build an instance: it opens the file, runs parseHeader once and
 * closes the file before returning, so a returned header holds only parsed values. isElfFile
 * checks just the magic bytes.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;

public final class ElfHeader {
   /**
    * Maps the ELF machine field to the ABI name stored in arch; a value not listed leaves arch
    * null. Both 8 and 10 map to mips, which parseHeader turns into mips64 for 64-bit files.
    */
   private static final HashMap<Long, String> machineNames = new HashMap<>();
   private String filePath = null;
   private BinaryFileReader file = null;
   private long bits = 0L;
   private long endian = 0L;
   /**
    * The 16 identification bytes from the start of the file: magic in 0..3, class in 4 and data
    * encoding in 5.
    */
   private byte[] ident = new byte[16];
   private long machine = 0L;
   private String arch = null;
   private long sectionOffset = 0L;
   private long sectionCount = 0L;
   private long sectionNameIndex = 0L;

   static {
      machineNames.put(3L, "x86");
      machineNames.put(7L, "x86");
      machineNames.put(8L, "mips");
      machineNames.put(10L, "mips");
      machineNames.put(40L, "armeabi");
      machineNames.put(62L, "x86_64");
      machineNames.put(183L, "arm64-v8a");
   }

   private ElfHeader(String filePath) {
      this.filePath = filePath;
   }

   public final long getBits() {
      return this.bits;
   }

   public final long getEndian() {
      return this.endian;
   }

   public final String getArch() {
      return this.arch;
   }

   public final long getSectionOffset() {
      return this.sectionOffset;
   }

   public final long getSectionCount() {
      return this.sectionCount;
   }

   public final long getSectionNameIndex() {
      return this.sectionNameIndex;
   }

   /**
    * Closes any reader left open, then opens a fresh one on filePath; it returns false and logs if
    * opening throws.
    */
   private boolean openFile() {
      if (this.file != null && this.file.close()) {
         this.file = null;
      }

      try {
         this.file = new BinaryFileReader(this.filePath);
         return true;
      } catch (Exception e) {
         LogUtil.logException(e);
         return false;
      }
   }

   // Checks for the ELF magic bytes 0x7F 'E' 'L' 'F'.
   private static boolean isElfMagic(byte[] magic) {
      if (magic.length < 3) {
         return false;
      } else if (127 != magic[0]) {
         return false;
      } else if (69 != magic[1]) {
         return false;
      } else if (76 != magic[2]) {
         return false;
      } else {
         return 70 == magic[3];
      }
   }

   /**
    * Reads the header fields in file order, so each read whose value is dropped only steps past a
    * field. The reads must match the ELF header layout exactly for sectionOffset, sectionCount and
    * sectionNameIndex to land on the right fields. Returns false on a bad identification, an
    * unknown class or a read error.
    */
   private boolean parseHeader() {
      boolean identParsed;
      if (!this.file.read(this.ident)) {
         LogUtil.error("Faile to parse elf indentification");
         identParsed = false;
      } else if (!isElfMagic(this.ident)) {
         LogUtil.error("Not a elf file: %s", this.filePath);
         identParsed = false;
      } else {
         // Class 1 means 32-bit and 2 means 64-bit; any other value leaves bits at 0 and fails the
         // parse.
         byte elfClass = this.ident[4];
         if (1 == elfClass) {
            this.bits = 32L;
         } else if (2 == elfClass) {
            this.bits = 64L;
         } else {
            this.bits = 0L;
         }

         if (0L == this.bits) {
            LogUtil.error("File format error: 0x%x", this.ident[4]);
            identParsed = false;
         } else {
            byte elfData = this.ident[5];
            if (1 == elfData) {
               this.endian = BinaryFileReader.LITTLE_ENDIAN;
            } else if (2 != elfData) {
               this.endian = BinaryFileReader.BIG_ENDIAN;
            } else {
               this.endian = 0L;
            }

            if (BinaryFileReader.BIG_ENDIAN != this.endian) {
               // The byte order is set on the reader before any multi-byte field is read, so every
               // field after the identification is decoded in the file's order.
               this.file.setEndian(this.endian);
               identParsed = true;
            } else {
               LogUtil.error("Endian error: 0x%x", this.ident[5]);
               identParsed = false;
            }
         }
      }

      if (!identParsed) {
         LogUtil.error("Faile to parse header indent of elf");
         return false;
      } else {
         try {
            // Skips the object file type; the half after it is the machine.
            this.file.readHalf();
            this.machine = this.file.readHalf();
            String machineName = machineNames.get(this.machine);
            if (64L == this.bits && "mips".equals(machineName)) {
               machineName = "mips64";
            }

            this.arch = machineName;
            // Skips the version word, then the entry point and program header offset, which are
            // words in 32-bit files and xwords in 64-bit ones; the third value is the section
            // header offset.
            this.file.readWord();
            if (32L == this.bits) {
               this.file.readWord();
               this.file.readWord();
               this.sectionOffset = this.file.readWord();
            } else if (64L == this.bits) {
               this.file.readXword();
               this.file.readXword();
               this.sectionOffset = this.file.readXword();
            } else {
               LogUtil.error("File format error");
               return false;
            }

            // Skips flags, header size, program header entry size and count, and section header
            // entry size, which leaves the section count and the index of the section holding
            // section names.
            this.file.readWord();
            this.file.readHalf();
            this.file.readHalf();
            this.file.readHalf();
            this.file.readHalf();
            this.sectionCount = this.file.readHalf();
            this.sectionNameIndex = this.file.readHalf();
            return true;
         } catch (IOException e) {
            LogUtil.logException(e);
            return false;
         }
      }
   }

   /**
    * Returns null when the file cannot be opened or the header fails to parse; the reader is
    * closed in both cases.
    */
   public static ElfHeader parse(String filePath) {
      ElfHeader header = new ElfHeader(filePath);
      boolean parsed = false;
      if (header.openFile()) {
         if (!header.parseHeader()) {
            if (header.file != null && header.file.close()) {
               header.file = null;
            }
         } else {
            if (header.file != null && header.file.close()) {
               header.file = null;
            }

            parsed = true;
         }
      }

      return parsed ? header : null;
   }

   /**
    * Reads only the first four bytes; a shorter file or any exception gives false.
    */
   public static boolean isElfFile(String filePath) {
      try {
         BinaryFileReader reader = new BinaryFileReader(filePath);
         byte[] magic = new byte[4];
         boolean read = reader.read(magic);
         reader.close();
         if (!read) {
            return false;
         }

         return isElfMagic(magic);
      } catch (Exception e) {
         LogUtil.error(e.getMessage());
         return false;
      }
   }
}
