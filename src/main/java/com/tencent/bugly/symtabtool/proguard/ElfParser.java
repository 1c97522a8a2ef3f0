/*
 * Extracts from an ELF file its header facts, a map from section name to Section, a 32-character
 * build id, an optional version string, the ABI name and a SymbolTable. That table is built from
 * ELF symbols, merged with DWARF debug data when it is present. The steps must run in order:
 * parseElfHeader sets bits and endian, which parseSections needs, and the section map must exist
 * before parseBuildId, readBuglyVersion or any section lookup. The full parse returns the parser
 * only when every required step succeeds. extractBuildId and extractArch run only the steps their
 * result needs.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public final class ElfParser {
   private String filePath = null;
   private long bits = 0L;
   private long endian = 0L;
   private String buildId = null;
   private String arch = null;
   private String version = null;
   /**
    * Keyed by section name; parseSections fills it and every later step reads from it.
    */
   private HashMap<String, Section> sections = null;
   private Vector<Symbol> symbols = null;
   private SymbolTable symbolTable = null;

   private ElfParser(String filePath) {
      this.filePath = filePath;
   }

   public final long getBits() {
      return this.bits;
   }

   public final String getBuildId() {
      return this.buildId;
   }

   public final String getArch() {
      return this.arch;
   }

   public final String getVersion() {
      return this.version;
   }

   public final SymbolTable getSymbolTable() {
      return this.symbolTable;
   }

   /**
    * Copies the word size and byte order from the header into the parser, because the section,
    * symbol and ARM attribute readers all need them.
    */
   private ElfHeader parseElfHeader() {
      ElfHeader header = ElfHeader.parse(this.filePath);
      if (header != null) {
         this.bits = header.getBits();
         this.endian = header.getEndian();
      }

      return header;
   }

   /**
    * Returns false when the section table cannot be read, and sections stays null.
    */
   private boolean parseSections(ElfHeader header) {
      this.sections = (new SectionTableReader(this.filePath, this.bits, this.endian)).readSections(header.getSectionOffset(), header.getSectionCount(), header.getSectionNameIndex());
      return this.sections != null;
   }

   /**
    * Reads the .bugly_version section as UTF-8 text into version, with surrounding whitespace
    * trimmed. parse ignores the result, so a missing or bad section only leaves version null.
    */
   private boolean readBuglyVersion() {
      Section section = this.sections.get(".bugly_version");
      if (section == null) {
         LogUtil.warn("No .bugly_version section in the elf file");
         return false;
      }

      BinaryFileReader reader = null;
      try {
         long fileLength = new File(this.filePath).length();
         // Rejects negative values and any range that would run past the end of the file; the cap
         // on size keeps the later int cast for the array length from overflowing.
         if (section.getOffset() < 0L || section.getSize() < 0L || section.getSize() > Integer.MAX_VALUE
               || section.getOffset() > fileLength || section.getSize() > fileLength - section.getOffset()) {
            LogUtil.warn("Invalid .bugly_version section in the elf file");
            return false;
         }

         reader = new BinaryFileReader(this.filePath);
         reader.seek(section.getOffset());
         byte[] data = new byte[(int) section.getSize()];
         if (!reader.read(data)) {
            return false;
         }

         this.version = (new String(data, "utf-8")).trim();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         if (reader != null) {
            reader.close();
         }
      }
   }

   /**
    * Any failure of a required step returns null. A missing version section, a missing
    * .ARM.attributes section or missing DWARF sections are only logged, and the parse goes on.
    */
   public static ElfParser parse(String filePath) {
      ElfParser parser = new ElfParser(filePath);
      LogUtil.info("Begin to parse file: %s", parser.filePath);
      ElfHeader header = parser.parseElfHeader();
      boolean parsed = false;
      if (header == null) {
         LogUtil.error("Failed to parse elf header");
      } else if (!parser.parseSections(header)) {
         LogUtil.error("Failed to parse section table");
      } else if (!parser.parseBuildId()) {
         LogUtil.error("Failed to parse SHA-1");
      } else {
         parser.readBuglyVersion();
         parser.arch = header.getArch();
         // Machine value 40 always maps to armeabi, so the ARM attributes section is read to
         // refine the name; a null result keeps armeabi.
         if ("armeabi".equals(parser.arch)) {
            Section armSection = parser.sections.get(".ARM.attributes");
            if (armSection == null) {
               LogUtil.warn("No .ARM.attributes section in the elf file");
            } else {
               String armArch = ArmAttributes.readArch(parser.filePath, parser.endian, armSection.getOffset());
               if (armArch != null) {
                  parser.arch = armArch;
               }
            }
         }

         // Prefers .strtab and falls back to .dynstr.
         Section strSection = parser.sections.get(".strtab");
         if (strSection == null) {
            strSection = parser.sections.get(".dynstr");
         }

         StringTable stringTable;
         if (strSection == null) {
            LogUtil.error("No string section in the elf file");
            stringTable = null;
         } else {
            stringTable = new StringTable(parser.filePath, strSection.getOffset(), strSection.getSize());
         }

         if (stringTable == null) {
            LogUtil.warn("Please check whether it is a debug SO file");
         } else {
            SymbolReader symbolReader = new SymbolReader(parser.filePath, parser.bits, parser.endian);
            // Prefers .symtab and falls back to .dynsym; either one uses the string table chosen
            // above.
            Section symSection = parser.sections.get(".symtab");
            if (symSection == null) {
               symSection = parser.sections.get(".dynsym");
            }

            boolean symbolsRead;
            if (symSection == null) {
               LogUtil.error("No symtab section in the elf file");
               symbolsRead = false;
            } else if (symSection.getEntrySize() <= 0L || symSection.getSize() < 0L) {
               LogUtil.error("Invalid symtab section in the elf file");
               symbolsRead = false;
            } else {
               // The entry count is the section size divided by the entry size, for example 4800 /
               // 24 = 200 symbols; the check above keeps the divisor positive.
               long symbolCount = symSection.getSize() / symSection.getEntrySize();
               parser.symbols = symbolReader.readSymbols(symSection.getOffset(), symbolCount, stringTable);
               if (parser.symbols != null) {
                  // Drops the mapped string data once the symbols are read, so the mapping can be
                  // released.
                  if (stringTable.buffer != null) {
                     stringTable.buffer = null;
                  }

                  symbolsRead = true;
               } else {
                  symbolsRead = false;
               }
            }

            if (!symbolsRead) {
               LogUtil.error("Failed to extract subroutine table");
            } else {
               LogUtil.info("Successfully parsed the file!");
               LogUtil.info("Begin to extract symbol table..");
               DwarfInfo dwarfInfo = new DwarfInfo();
               dwarfInfo.setFilePath(parser.filePath);
               // .debug_abbrev, .debug_info, .debug_line and .debug_str are all required; if any
               // one is missing, dwarfInfo becomes null and only ELF symbols are used.
               // .debug_ranges is optional and is set only when present.
               Section abbrevSection = parser.sections.get(".debug_abbrev");
               if (abbrevSection == null) {
                  LogUtil.warn("No debug_abbrev section in the elf file.");
                  dwarfInfo = null;
               } else {
                  dwarfInfo.setAbbrevOffset(abbrevSection.getOffset());
                  dwarfInfo.setAbbrevSize(abbrevSection.getSize());
                  Section infoSection = parser.sections.get(".debug_info");
                  if (infoSection == null) {
                     LogUtil.warn("No debug_info section in the file.");
                     dwarfInfo = null;
                  } else {
                     dwarfInfo.setInfoOffset(infoSection.getOffset());
                     dwarfInfo.setInfoSize(infoSection.getSize());
                     Section lineSection = parser.sections.get(".debug_line");
                     if (lineSection == null) {
                        LogUtil.warn("No debug_line section in the file.");
                        dwarfInfo = null;
                     } else {
                        dwarfInfo.setLineOffset(lineSection.getOffset());
                        dwarfInfo.setLineSize(lineSection.getSize());
                        Section rangesSection = parser.sections.get(".debug_ranges");
                        if (rangesSection != null) {
                           dwarfInfo.setRangesOffset(rangesSection.getOffset());
                           dwarfInfo.setRangesSize(rangesSection.getSize());
                        }

                        Section strDebugSection = parser.sections.get(".debug_str");
                        if (strDebugSection != null) {
                           dwarfInfo.setStrOffset(strDebugSection.getOffset());
                           dwarfInfo.setStrSize(strDebugSection.getSize());
                        } else {
                           LogUtil.warn("No debug_str section in the file.");
                           dwarfInfo = null;
                        }
                     }
                  }
               }

               SymbolTable mergedTable;
               if (dwarfInfo == null) {
                  LogUtil.warn("Failed to get DWARF info!");
                  mergedTable = SymbolMerger.merge(parser.symbols);
               } else {
                  // A DWARF read that fails after the sections were found aborts the whole parse.
                  // Missing sections, by contrast, fall back to ELF symbols alone.
                  SymbolTable dwarfTable = DwarfSymbolReader.read(dwarfInfo);
                  if (dwarfTable == null) {
                     LogUtil.error("Failed to extract symbol table from DWARF section!");
                     return null;
                  }

                  mergedTable = SymbolMerger.merge(parser.symbols, dwarfTable);
               }

               if (mergedTable == null) {
                  LogUtil.error("Failed to merge symbol table!");
               } else {
                  parser.symbolTable = mergedTable;
                  LogUtil.info("Successfully extracted symbol table!");
                  parsed = true;
               }
            }
         }
      }

      return parsed ? parser : null;
   }

   /**
    * Builds a 16-byte id and stores it as lowercase hex. When .note.gnu.build-id is present, the
    * id comes from the note's descriptor bytes; otherwise it is derived from .text.
    */
   private boolean parseBuildId() {
      if (this.sections == null) {
         return false;
      }

      BinaryFileReader reader = null;
      try {
         reader = new BinaryFileReader(this.filePath);
         byte[] id = new byte[16];
         Section noteSection = this.sections.get(".note.gnu.build-id");
         if (noteSection == null) {
            // Without a GNU build id, fold the start of .text into 16 bytes by XOR.
            Section textSection = this.sections.get(".text");
            if (textSection == null) {
               return false;
            }

            // Folds at most the first 4096 bytes: each run of 16 bytes is XORed into id. For
            // example, a text section of 8192 bytes folds 4096 bytes as 256 rows of 16.
            long length = 4096L;
            if (textSection.getSize() <= 4096L) {
               length = textSection.getSize();
            }

            reader.seek(textSection.getOffset());
            for (int offset = 0; offset < length; offset += 16) {
               for (int index = 0; index < 16; index++) {
                  id[index] ^= reader.readByte();
               }
            }
         } else {
            reader.seek(noteSection.getOffset());
            // A note starts with three words: name size, descriptor size and type.
            long nameSize = reader.readWord();
            long descSize = reader.readWord();
            if (3L != reader.readWord()) {
               LogUtil.warn("GNU note type is not GNU_NOTE_TYPE_BUILD_ID(3).");
               return false;
            }

            // The note name is padded to a 4-byte boundary.
            reader.seek((nameSize + 3L) & ~3L);
            // Only 16 descriptor bytes fit in id, so a longer descriptor, such as a 20-byte SHA-1,
            // keeps only 16 of its bytes.
            if (descSize > 16L) {
               reader.seek(descSize - 16L);
            }

            if (!reader.read(id)) {
               return false;
            }
         }

         StringBuilder hex = new StringBuilder();
         for (int index = 0; index < 16; index++) {
            // Masks each byte to 0..255 and pads one-digit values, so a byte of 0x05 becomes 05
            // and every id is exactly 32 characters.
            int value = id[index] & 0xff;
            if (value < 16) {
               hex.append('0');
            }

            hex.append(Integer.toHexString(value));
         }

         this.buildId = hex.toString();
         return true;
      } catch (Exception e) {
         LogUtil.error(e.getMessage());
         return false;
      } finally {
         if (reader != null) {
            reader.close();
         }
      }
   }

   /**
    * Runs only the header, section and build id steps. It returns null when any of them fails,
    * because buildId stays null unless parseBuildId succeeds.
    */
   public static String extractBuildId(String filePath) {
      ElfParser parser = new ElfParser(filePath);
      ElfHeader header = parser.parseElfHeader();
      if (header == null) {
         LogUtil.error("Failed to parse elf header");
         return null;
      } else if (!parser.parseSections(header)) {
         LogUtil.error("Failed to parse section table");
         return null;
      } else {
         if (!parser.parseBuildId()) {
            LogUtil.error("Failed to parse UUID of ELF file");
         }

         return parser.buildId;
      }
   }

   /**
    * Only armeabi needs the section table; any other name, including null for an unknown machine,
    * comes straight from the header. When the table or .ARM.attributes is missing, armeabi is
    * returned. Otherwise the ArmAttributes result is returned as is, with no fallback when it is
    * null.
    */
   public static String extractArch(String filePath) {
      ElfParser parser = new ElfParser(filePath);
      ElfHeader header = parser.parseElfHeader();
      if (header == null) {
         LogUtil.error("Failed to parse elf header");
         return null;
      }

      String arch = header.getArch();
      if (!"armeabi".equals(arch)) {
         return arch;
      }

      if (!parser.parseSections(header)) {
         LogUtil.error("Failed to parse section table");
         return arch;
      }

      Section armSection = parser.sections.get(".ARM.attributes");
      if (armSection == null) {
         LogUtil.error("No .ARM.attributes section in the elf file");
         return arch;
      }

      return ArmAttributes.readArch(filePath, parser.endian, armSection.getOffset());
   }
}
