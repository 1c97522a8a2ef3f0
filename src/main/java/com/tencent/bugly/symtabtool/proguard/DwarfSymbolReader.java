/*
 * read maps the five sections, then works in two passes. First, readUnits walks every unit's DIEs,
 * collecting subprogram names, subprogram address ranges, and the .debug_line offsets named by
 * unit DIEs. Then names are resolved, the ranges are sorted by start, and each line program is
 * run; addRow folds its rows into Symbol entries tagged with the function that functionAt finds.
 * Instance fields carry the current unit's sizes and the pending entry between these calls, so
 * units and line programs are read strictly one at a time.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Vector;

/**
 * Reads DWARF 2 to 4 debug info of a little-endian file into address ranges with function, source
 * file and line. Units of other versions are skipped with a warning, so their code comes from the
 * ELF symbols. Malformed data, or data that runs past its section, makes read return null.
 */
public final class DwarfSymbolReader {
   private static final long TAG_SUBPROGRAM = 0x2eL;
   private static final long AT_NAME = 0x03L;
   private static final long AT_STMT_LIST = 0x10L;
   private static final long AT_LOW_PC = 0x11L;
   private static final long AT_HIGH_PC = 0x12L;
   private static final long AT_ABSTRACT_ORIGIN = 0x31L;
   private static final long AT_SPECIFICATION = 0x47L;
   private static final long AT_RANGES = 0x55L;
   private static final long AT_LINKAGE_NAME = 0x6eL;
   private static final long AT_MIPS_LINKAGE_NAME = 0x2007L;
   private static final int FORM_ADDR = 0x01;
   private static final int FORM_BLOCK2 = 0x03;
   private static final int FORM_BLOCK4 = 0x04;
   private static final int FORM_DATA2 = 0x05;
   private static final int FORM_DATA4 = 0x06;
   private static final int FORM_DATA8 = 0x07;
   private static final int FORM_STRING = 0x08;
   private static final int FORM_BLOCK = 0x09;
   private static final int FORM_BLOCK1 = 0x0a;
   private static final int FORM_DATA1 = 0x0b;
   private static final int FORM_FLAG = 0x0c;
   private static final int FORM_SDATA = 0x0d;
   private static final int FORM_STRP = 0x0e;
   private static final int FORM_UDATA = 0x0f;
   private static final int FORM_REF_ADDR = 0x10;
   private static final int FORM_REF1 = 0x11;
   private static final int FORM_REF2 = 0x12;
   private static final int FORM_REF4 = 0x13;
   private static final int FORM_REF8 = 0x14;
   private static final int FORM_REF_UDATA = 0x15;
   private static final int FORM_INDIRECT = 0x16;
   private static final int FORM_SEC_OFFSET = 0x17;
   private static final int FORM_EXPRLOC = 0x18;
   private static final int FORM_FLAG_PRESENT = 0x19;
   private static final int FORM_REF_SIG8 = 0x20;
   /**
    * Standard and extended line-program opcode numbers, as DWARF defines them.
    */
   private static final int LNS_COPY = 1;
   private static final int LNS_ADVANCE_PC = 2;
   private static final int LNS_ADVANCE_LINE = 3;
   private static final int LNS_SET_FILE = 4;
   private static final int LNS_CONST_ADD_PC = 8;
   private static final int LNS_FIXED_ADVANCE_PC = 9;
   private static final int LNE_END_SEQUENCE = 1;
   private static final int LNE_SET_ADDRESS = 2;
   private static final int LNE_DEFINE_FILE = 3;
   /**
    * The section buffers' own positions are never moved; every read works on a view() duplicate.
    */
   private ByteBuffer debugAbbrev = null;
   private ByteBuffer debugInfo = null;
   private ByteBuffer debugLine = null;
   private ByteBuffer debugRanges = null;
   private ByteBuffer debugStr = null;
   // The unit being read: its version, offset size (4 or 8) and address size.
   private int version = 0;
   /**
    * offsetSize is set by readUnitLength for each unit and line program; it sizes strp, sec_offset
    * and header_length values.
    */
   private int offsetSize = 4;
   /**
    * addressSize is 8 until a unit header sets it; readForm and readRanges use the current unit's
    * value.
    */
   private int addressSize = 8;
   /**
    * Abbreviation tables keyed by their .debug_abbrev offset, each mapping code to Abbrev, so
    * units sharing a table parse it once.
    */
   private final HashMap<Long, HashMap<Long, Abbrev>> abbrevTables = new HashMap<>();
   // Subprogram DIEs by their offset in .debug_info, for names found through other DIEs.
   private final HashMap<Long, Subprogram> subprograms = new HashMap<>();
   /**
    * Subprogram ranges in DIE order, until read sorts them by start for functionAt.
    */
   private final Vector<FunctionRange> functions = new Vector<>();
   /**
    * Distinct DW_AT_stmt_list offsets in first-seen order, so a line program shared by several
    * units runs once.
    */
   private final LinkedHashSet<Long> lineOffsets = new LinkedHashSet<>();
   // The entry that the line rows are building, and its line.
   private Symbol pending = null;
   /**
    * pendingLine is the line of pending, compared in addRow to merge rows.
    */
   private long pendingLine = 0L;

   private static final class Abbrev {
      private long tag = 0L;
      // Attribute names and forms, in pairs.
      private long[] attributes = null;
   }

   private static final class Subprogram {
      private String name = null;
      private String linkageName = null;
      // The DIE that DW_AT_specification or DW_AT_abstract_origin names, or -1.
      private long origin = -1L;
   }

   /**
    * A half-open range [start, end) of one subprogram; die is its .debug_info offset, and name is
    * filled only after all units are read, because an origin DIE may lie later in the section.
    */
   private static final class FunctionRange {
      private long start = 0L;
      private long end = 0L;
      private long die = 0L;
      private String name = null;
   }

   private DwarfSymbolReader() {
   }

   /**
    * Returns null when a section cannot be mapped, when the data is malformed, or when the table
    * refuses an entry.
    */
   public static SymbolTable read(DwarfInfo dwarfInfo) {
      DwarfSymbolReader reader = new DwarfSymbolReader();
      String filePath = dwarfInfo.getFilePath();
      reader.debugAbbrev = map(filePath, dwarfInfo.getAbbrevOffset(), dwarfInfo.getAbbrevSize());
      reader.debugInfo = map(filePath, dwarfInfo.getInfoOffset(), dwarfInfo.getInfoSize());
      reader.debugLine = map(filePath, dwarfInfo.getLineOffset(), dwarfInfo.getLineSize());
      reader.debugStr = map(filePath, dwarfInfo.getStrOffset(), dwarfInfo.getStrSize());
      // A zero-size .debug_ranges becomes an empty buffer instead of a mapping, so any
      // DW_AT_ranges lookup throws a RuntimeException and read returns null.
      reader.debugRanges = 0L == dwarfInfo.getRangesSize() ? ByteBuffer.allocate(0)
            : map(filePath, dwarfInfo.getRangesOffset(), dwarfInfo.getRangesSize());
      if (reader.debugAbbrev == null || reader.debugInfo == null || reader.debugLine == null
            || reader.debugStr == null || reader.debugRanges == null) {
         LogUtil.error("Failed to map the DWARF sections of %s", filePath);
         return null;
      }

      try {
         reader.readUnits();
         // Names are resolved only now, so that specification and abstract_origin targets from any
         // unit are already in subprograms.
         for (FunctionRange function : reader.functions) {
            function.name = reader.nameOf(function.die);
         }

         // functionAt's binary search needs this order; overlapping ranges stay as they are.
         Collections.sort(reader.functions, new Comparator<FunctionRange>() {
            @Override
            public final int compare(FunctionRange first, FunctionRange second) {
               return Long.compare(first.start, second.start);
            }
         });
         SymbolTable table = new SymbolTable();
         // All line programs feed the one table, in first-seen order.
         for (long offset : reader.lineOffsets) {
            if (!reader.readLineProgram(offset, table)) {
               return null;
            }
         }

         return table;
      } catch (RuntimeException e) {
         // Reads past a section or unit end, unknown forms and abbreviations end up here.
         LogUtil.error("Malformed DWARF data in %s: %s", filePath, e);
         return null;
      }
   }

   private static ByteBuffer map(String filePath, long offset, long size) {
      MappedByteBuffer buffer = FileHelper.mapSymtabIndexFile(filePath, offset, size);
      return buffer == null ? null : buffer.order(ByteOrder.LITTLE_ENDIAN);
   }

   // A view of a section from offset on, with its own position.
   private static ByteBuffer view(ByteBuffer section, long offset) {
      // duplicate shares the bytes but has its own position and limit, so a caller can narrow the
      // limit to a unit without touching the section; an offset beyond int range throws
      // ArithmeticException.
      ByteBuffer data = section.duplicate();
      data.position(Math.toIntExact(offset));
      return data;
   }

   /**
    * Seven bits per byte, lowest group first, with the high bit meaning more follows: 0xe5 0x8e
    * 0x26 gives 0x65 + (0x0e << 7) + (0x26 << 14) = 624485.
    */
   static long readUleb(ByteBuffer data) {
      long value = 0L;
      for (int shift = 0; ; shift += 7) {
         byte next = data.get();
         value |= (long) (next & 0x7f) << shift;
         if (next >= 0) {
            return value;
         }
      }
   }

   private static long readSleb(ByteBuffer data) {
      long value = 0L;
      int shift = 0;
      byte next;
      do {
         next = data.get();
         value |= (long) (next & 0x7f) << shift;
         shift += 7;
      } while (next < 0);

      // Sign-extends from bit 6 of the last byte: the single byte 0x7f gives 0x7f | (-1 << 7) =
      // -1. The shift < 64 test avoids Java shifting by 64 as by 0.
      return shift < 64 && 0 != (next & 0x40) ? value | (-1L << shift) : value;
   }

   // Reads a NUL-terminated UTF-8 string and moves past its NUL.
   static String readString(ByteBuffer data) {
      int start = data.position();
      while (0 != data.get()) {
      }

      // The length leaves out the NUL just consumed; the position is rewound to copy the bytes,
      // then stepped past the NUL again.
      byte[] text = new byte[data.position() - start - 1];
      data.position(start);
      data.get(text);
      data.get();
      return new String(text, StandardCharsets.UTF_8);
   }

   // An unsigned little-endian value of size bytes.
   private static long readUnsigned(ByteBuffer data, int size) {
      long value = 0L;
      for (int index = 0; index < size; index++) {
         // Masking to 0..255 before shifting keeps a byte such as 0xff from sign-extending over
         // higher bits.
         value |= (data.get() & 0xffL) << (8 * index);
      }

      return value;
   }

   // Reads an initial length: sets offsetSize and limits data to the unit, which starts there.
   private int readUnitLength(ByteBuffer data) {
      long length = readUnsigned(data, 4);
      this.offsetSize = 4;
      // A 32-bit length of 0xffffffff marks 64-bit DWARF: the real length follows in 8 bytes, and
      // offsets in the unit become 8 bytes.
      if (0xffffffffL == length) {
         length = readUnsigned(data, 8);
         this.offsetSize = 8;
      }

      int end = Math.toIntExact(data.position() + length);
      // The length counts bytes after itself. Limiting the view makes hasRemaining stop at the
      // unit end, and a read past it throws BufferUnderflowException.
      data.limit(end);
      return end;
   }

   private void readUnits() {
      // Each unit starts where the previous one ends, even when that one was skipped for its
      // version.
      for (int offset = 0; offset < this.debugInfo.limit(); ) {
         ByteBuffer data = view(this.debugInfo, offset);
         int end = this.readUnitLength(data);
         this.version = (int) readUnsigned(data, 2);
         if (this.version < 2 || this.version > 4) {
            LogUtil.warn("Skipped a DWARF %d unit at 0x%x: only versions 2 to 4 are read", this.version, offset);
         } else {
            // For versions 2 to 4 the header goes on with the .debug_abbrev offset (offsetSize
            // bytes), then the one-byte address size.
            HashMap<Long, Abbrev> abbrevs = this.abbrevTable(readUnsigned(data, this.offsetSize));
            this.addressSize = data.get();
            this.readDies(data, offset, abbrevs);
         }

         offset = end;
      }
   }

   private HashMap<Long, Abbrev> abbrevTable(long offset) {
      HashMap<Long, Abbrev> table = this.abbrevTables.get(offset);
      if (table != null) {
         return table;
      }

      table = new HashMap<>();
      ByteBuffer data = view(this.debugAbbrev, offset);
      // Each entry is a code, a tag, a children byte, then name and form pairs up to a 0,0 pair;
      // code 0 ends the table.
      for (long code = readUleb(data); 0L != code; code = readUleb(data)) {
         Abbrev abbrev = new Abbrev();
         abbrev.tag = readUleb(data);
         // Skips DW_CHILDREN: the DIEs are read in order, whatever their depth.
         data.get();
         Vector<Long> attributes = new Vector<>();
         for (long name = readUleb(data), form = readUleb(data); 0L != name || 0L != form;
               name = readUleb(data), form = readUleb(data)) {
            attributes.add(name);
            attributes.add(form);
         }

         abbrev.attributes = new long[attributes.size()];
         for (int index = 0; index < abbrev.attributes.length; index++) {
            abbrev.attributes[index] = attributes.get(index);
         }

         table.put(code, abbrev);
      }

      this.abbrevTables.put(offset, table);
      return table;
   }

   // Reads every DIE of the unit at unitOffset, whose data starts after the unit header.
   private void readDies(ByteBuffer data, long unitOffset, HashMap<Long, Abbrev> abbrevs) {
      // The first DIE of a unit is the unit DIE. Only its DW_AT_stmt_list is kept, and its low_pc
      // becomes the base for .debug_ranges lists.
      boolean unitDie = true;
      long unitLowPc = 0L;
      while (data.hasRemaining()) {
         long dieOffset = data.position();
         long code = readUleb(data);
         // Code 0 ends a list of siblings; since depth isn't tracked, it is just stepped over.
         if (0L == code) {
            continue;
         }

         Abbrev abbrev = abbrevs.get(code);
         if (abbrev == null) {
            throw new IllegalStateException(String.format("Unknown abbreviation %d at 0x%x", code, dieOffset));
         }

         boolean subprogram = TAG_SUBPROGRAM == abbrev.tag;
         // A fresh Subprogram is built for every DIE but stored only for subprograms.
         Subprogram names = new Subprogram();
         boolean hasLowPc = false;
         boolean hasHighPc = false;
         boolean highPcIsAddress = false;
         long lowPc = 0L;
         long highPc = 0L;
         long rangesOffset = -1L;
         for (int index = 0; index < abbrev.attributes.length; index += 2) {
            long attribute = abbrev.attributes[index];
            int form = (int) abbrev.attributes[index + 1];
            // DW_FORM_indirect puts the real form in the data as a ULEB128 ahead of the value.
            while (FORM_INDIRECT == form) {
               form = (int) readUleb(data);
            }

            // Every attribute is read, even those not used, so the position lands on the next
            // attribute.
            long value = this.readForm(data, form);
            if (AT_LOW_PC == attribute) {
               hasLowPc = true;
               lowPc = value;
            } else if (AT_HIGH_PC == attribute) {
               hasHighPc = true;
               // A high_pc of form addr is an end address; any other form is an offset from
               // low_pc.
               highPcIsAddress = FORM_ADDR == form;
               highPc = value;
            } else if (AT_RANGES == attribute) {
               rangesOffset = value;
            } else if (AT_STMT_LIST == attribute && unitDie) {
               this.lineOffsets.add(value);
            } else if (subprogram && AT_NAME == attribute) {
               names.name = this.stringOf(form, value);
            } else if (subprogram && (AT_LINKAGE_NAME == attribute || AT_MIPS_LINKAGE_NAME == attribute)) {
               names.linkageName = this.stringOf(form, value);
            } else if (subprogram && (AT_SPECIFICATION == attribute || AT_ABSTRACT_ORIGIN == attribute)) {
               // A ref_addr value is already a .debug_info offset. Other references are relative
               // to the unit start: ref4 0x40 in a unit at 0x200 names DIE 0x240.
               names.origin = FORM_REF_ADDR == form ? value : unitOffset + value;
            }
         }

         if (unitDie) {
            unitDie = false;
            unitLowPc = lowPc;
         } else if (subprogram) {
            // A subprogram is stored even without an address range, so other DIEs can take its
            // name through origin.
            this.subprograms.put(dieOffset, names);
            if (hasLowPc && hasHighPc) {
               // low_pc 0x1000 with a data4 high_pc of 0x20 gives the range 0x1000 to 0x1020.
               this.addFunction(dieOffset, lowPc, highPcIsAddress ? highPc : lowPc + highPc);
            } else if (rangesOffset >= 0L) {
               // Ranges are used only when low_pc and high_pc are not both present.
               this.readRanges(dieOffset, rangesOffset, unitLowPc);
            }
         }
      }
   }

   /**
    * Reads one attribute value of the given form and returns it: a number, an address, a reference
    * or section offset, the .debug_str offset of a strp string, or the .debug_info offset of an
    * inline string. Blocks are stepped over.
    */
   private long readForm(ByteBuffer data, int form) {
      switch (form) {
         case FORM_ADDR:
            return readUnsigned(data, this.addressSize);
         case FORM_DATA1:
         case FORM_REF1:
         case FORM_FLAG:
            return readUnsigned(data, 1);
         case FORM_DATA2:
         case FORM_REF2:
            return readUnsigned(data, 2);
         case FORM_DATA4:
         case FORM_REF4:
            return readUnsigned(data, 4);
         case FORM_DATA8:
         case FORM_REF8:
         case FORM_REF_SIG8:
            return readUnsigned(data, 8);
         case FORM_STRP:
         case FORM_SEC_OFFSET:
            return readUnsigned(data, this.offsetSize);
         case FORM_REF_ADDR:
            // ref_addr is address-sized in version 2 and offset-sized from version 3.
            return readUnsigned(data, 2 == this.version ? this.addressSize : this.offsetSize);
         case FORM_UDATA:
         case FORM_REF_UDATA:
            return readUleb(data);
         case FORM_SDATA:
            return readSleb(data);
         case FORM_FLAG_PRESENT:
            // flag_present has no data; the attribute's presence is its value.
            return 1L;
         case FORM_STRING:
            // data duplicates .debug_info, so this position is an absolute section offset that
            // stringOf later reads the text from.
            long start = data.position();
            while (0 != data.get()) {
            }

            return start;
         case FORM_BLOCK1:
            // Block forms return their byte count after moving past the bytes.
            return skip(data, readUnsigned(data, 1));
         case FORM_BLOCK2:
            return skip(data, readUnsigned(data, 2));
         case FORM_BLOCK4:
            return skip(data, readUnsigned(data, 4));
         case FORM_BLOCK:
         case FORM_EXPRLOC:
            return skip(data, readUleb(data));
         default:
            throw new IllegalStateException(String.format("Unknown DWARF form 0x%x", form));
      }
   }

   /**
    * A count that runs past the limit makes position throw IllegalArgumentException.
    */
   private static long skip(ByteBuffer data, long count) {
      data.position(Math.toIntExact(data.position() + count));
      return count;
   }

   /**
    * Other forms give null, so nameOf then falls back to the other name or to the origin.
    */
   private String stringOf(int form, long value) {
      if (FORM_STRP == form) {
         return readString(view(this.debugStr, value));
      }

      return FORM_STRING == form ? readString(view(this.debugInfo, value)) : null;
   }

   private void addFunction(long die, long start, long end) {
      // Empty or inverted ranges are dropped, for example low_pc 0x1000 with a high_pc offset of
      // 0.
      if (start < end) {
         FunctionRange function = new FunctionRange();
         function.die = die;
         function.start = start;
         function.end = end;
         this.functions.add(function);
      }
   }

   /**
    * Reads a .debug_ranges list: address pairs relative to a base, up to a 0,0 pair. A pair whose
    * start is the largest address sets a new base.
    */
   private void readRanges(long die, long offset, long base) {
      ByteBuffer data = view(this.debugRanges, offset);
      // largest is the all-ones address, 0xffffffff for 4-byte addresses; 8-byte addresses use -1
      // because 1L << 64 would shift by 0.
      long largest = 8 == this.addressSize ? -1L : (1L << (8 * this.addressSize)) - 1L;
      while (true) {
         long start = readUnsigned(data, this.addressSize);
         long end = readUnsigned(data, this.addressSize);
         if (0L == start && 0L == end) {
            return;
         }

         if (largest == start) {
            base = end;
         } else {
            // With a base of 0x1000, the pair 0x10, 0x40 gives the range 0x1010 to 0x1040.
            this.addFunction(die, base + start, base + end);
         }
      }
   }

   // The linkage name, else the name, of the DIE or of the DIEs it points at.
   private String nameOf(long die) {
      // The hop limit ends a cycle of origins with null instead of looping; an origin of -1 finds
      // no entry and also gives null.
      for (int hop = 0; hop < 16; hop++) {
         Subprogram names = this.subprograms.get(die);
         if (names == null) {
            return null;
         }

         if (names.linkageName != null) {
            return names.linkageName;
         }

         if (names.name != null) {
            return names.name;
         }

         die = names.origin;
      }

      return null;
   }

   // The name of the function whose range holds the address, or null.
   private String functionAt(long address) {
      int found = -1;
      // Finds the last range starting at or below the address, then checks the address is before
      // its end. Given [0x100, 0x180) and [0x200, 0x240), 0x210 gives the second range and 0x190
      // gives null.
      for (int low = 0, high = this.functions.size() - 1; low <= high; ) {
         int middle = (low + high) >>> 1;
         if (this.functions.get(middle).start <= address) {
            found = middle;
            low = middle + 1;
         } else {
            high = middle - 1;
         }
      }

      return found >= 0 && address < this.functions.get(found).end ? this.functions.get(found).name : null;
   }

   /**
    * Runs the line program at offset and adds its entries to the table. A program of a version
    * other than 2 to 4 is skipped. Returns false when the table fails to take an entry.
    */
   private boolean readLineProgram(long offset, SymbolTable table) {
      ByteBuffer data = view(this.debugLine, offset);
      // This limits data to the program and sets the offsetSize that header_length uses.
      this.readUnitLength(data);
      int lineVersion = (int) readUnsigned(data, 2);
      if (lineVersion < 2 || lineVersion > 4) {
         LogUtil.warn("Skipped a version %d line program at 0x%x", lineVersion, offset);
         return true;
      }

      long headerLength = readUnsigned(data, this.offsetSize);
      // header_length counts from just after itself, so programStart is where the opcodes begin;
      // the jump there below steps over any header fields not read.
      int programStart = Math.toIntExact(data.position() + headerLength);
      long minimumInstructionLength = data.get() & 0xff;
      // maximum_operations_per_instruction exists only from version 4; before that it is 1.
      long maximumOperations = lineVersion >= 4 ? data.get() & 0xff : 1L;
      // Skips default_is_stmt.
      data.get();
      int lineBase = data.get();
      int lineRange = data.get() & 0xff;
      int opcodeBase = data.get() & 0xff;
      // opcodeLengths[i] is the ULEB128 operand count of standard opcode i; index 0 is unused.
      int[] opcodeLengths = new int[opcodeBase];
      for (int opcode = 1; opcode < opcodeBase; opcode++) {
         opcodeLengths[opcode] = data.get() & 0xff;
      }

      while (!readString(data).isEmpty()) {
         // Skips the include directories.
      }

      // File entries count from 1.
      Vector<String> files = new Vector<>();
      files.add(null);
      // Each file entry is a name followed by directory index, modification time and length as
      // ULEB128s, all skipped.
      for (String name = readString(data); !name.isEmpty(); name = readString(data)) {
         files.add(name);
         readUleb(data);
         readUleb(data);
         readUleb(data);
      }

      data.position(programStart);
      long address = 0L;
      long operationIndex = 0L;
      long file = 1L;
      long line = 1L;
      // An entry left pending by an earlier program is dropped without being written.
      this.pending = null;
      while (data.hasRemaining()) {
         int opcode = data.get() & 0xff;
         long operationAdvance = 0L;
         boolean row = false;
         boolean endSequence = false;
         if (opcode >= opcodeBase) {
            // With opcodeBase 13, lineBase -5 and lineRange 14, opcode 75 gives adjusted 62, an
            // operation advance of 62/14 = 4, and a line change of -5 + 62%14 = +1.
            int adjusted = opcode - opcodeBase;
            operationAdvance = adjusted / lineRange;
            line += lineBase + adjusted % lineRange;
            row = true;
         } else if (0 == opcode) {
            // An extended opcode's ULEB128 length counts the sub-opcode and its operands, so end
            // is where the next opcode starts.
            int end = Math.toIntExact(readUleb(data) + data.position());
            int extended = data.get() & 0xff;
            if (LNE_END_SEQUENCE == extended) {
               row = true;
               endSequence = true;
            } else if (LNE_SET_ADDRESS == extended) {
               // The operand width is whatever the length leaves, so 4- and 8-byte addresses both
               // work.
               address = readUnsigned(data, end - data.position());
               operationIndex = 0L;
            } else if (LNE_DEFINE_FILE == extended) {
               files.add(readString(data));
            }

            // Steps over the rest of any extended opcode, such as DW_LNE_set_discriminator.
            data.position(end);
         } else if (LNS_COPY == opcode) {
            row = true;
         } else if (LNS_ADVANCE_PC == opcode) {
            operationAdvance = readUleb(data);
         } else if (LNS_ADVANCE_LINE == opcode) {
            line += readSleb(data);
         } else if (LNS_SET_FILE == opcode) {
            file = readUleb(data);
         } else if (LNS_CONST_ADD_PC == opcode) {
            // This advances like special opcode 255 but adds no row: with opcodeBase 13 and
            // lineRange 14, (255 - 13) / 14 = 17 operations.
            operationAdvance = (255 - opcodeBase) / lineRange;
         } else if (LNS_FIXED_ADVANCE_PC == opcode) {
            // A raw 2-byte delta added straight to the address, not scaled by the minimum
            // instruction length.
            address += readUnsigned(data, 2);
            operationIndex = 0L;
         } else {
            // Other standard opcodes are stepped over by their ULEB128 operands.
            for (int operand = 0; operand < opcodeLengths[opcode]; operand++) {
               readUleb(data);
            }
         }

         // With maximumOperations 1 this is address += minimumInstructionLength * advance, and
         // operationIndex stays 0: a length of 2 and an advance of 4 add 8.
         address += minimumInstructionLength * ((operationIndex + operationAdvance) / maximumOperations);
         operationIndex = (operationIndex + operationAdvance) % maximumOperations;
         if (row) {
            // A file index outside the list, including 0, gives a null file name.
            String fileName = file >= 1L && file < files.size() ? files.get((int) file) : null;
            if (!this.addRow(table, address, fileName, line, endSequence)) {
               return false;
            }
         }

         // Ending a sequence resets the registers for the next sequence in the same program.
         if (endSequence) {
            address = 0L;
            operationIndex = 0L;
            file = 1L;
            line = 1L;
         }
      }

      return true;
   }

   /**
    * Ends the pending entry at this row's address unless the row has the same function, file and
    * line, and starts a new one from the row. An empty range gives no entry.
    */
   private boolean addRow(SymbolTable table, long address, String file, long line, boolean endSequence) {
      // An end-sequence row only closes the pending entry at its address, the first byte after the
      // sequence.
      String function = endSequence ? null : this.functionAt(address);
      if (this.pending != null) {
         // Consecutive rows with the same function, file and line merge, so one entry covers them
         // all until something changes.
         if (!endSequence && line == this.pendingLine && Objects.equals(function, this.pending.getName())
               && Objects.equals(file, this.pending.getFile())) {
            return true;
         }

         // A row at or below the pending address would give an empty range, so that entry is
         // dropped: rows at 0x100, 0x100 and 0x108 keep only the second, spanning 0x100 to 0x108.
         if (address > this.pending.getAddress()) {
            this.pending.setEnd(address);
            if (!table.addSymbol(this.pending)) {
               return false;
            }
         }

         this.pending = null;
      }

      if (!endSequence) {
         this.pending = new Symbol();
         this.pending.setAddress(address);
         this.pending.setName(function);
         this.pending.setFile(file);
         this.pending.setLine(line);
         this.pendingLine = line;
      }

      return true;
   }
}
