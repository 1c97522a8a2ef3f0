/*
 * Checks SymbolTable, Symbol, SymbolMerger and SymtabFileWriter directly on hand-built symbols,
 * with no ELF input. The symbol helper fills every field except endLine and extra. The lines
 * helper drains a table through nextSymbol until it returns null and then closes it, so each table
 * is read only once.
 */
package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolRulesTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private static Symbol symbol(long address, long end, String name, String file, long line) {
      Symbol symbol = new Symbol();
      symbol.setAddress(address);
      symbol.setEnd(end);
      symbol.setName(name);
      symbol.setFile(file);
      symbol.setLine(line);
      return symbol;
   }

   /**
    * Uses toString, so each element ends with a newline, and a symbol without a file gives three
    * fields.
    */
   private static Vector<String> lines(SymbolTable table) {
      Vector<String> lines = new Vector<>();
      for (Symbol symbol = table.nextSymbol(); symbol != null; symbol = table.nextSymbol()) {
         lines.add(symbol.toString());
      }

      table.close();
      return lines;
   }

   @Test
   public void symbolTableSpillsAndMergesBackInAddressOrderWithoutDuplicates() {
      SymbolTable table = new SymbolTable();
      // 250000 symbols from the highest address down, each address twice: three files spilled.
      for (long index = 125000; index > 0; index--) {
         table.addSymbol(symbol(0x1000 + 16 * index, 0x1010 + 16 * index, "first" + index, null, 0));
         // This is the same address, added second. At 0x1010 the row kept is first1, not second1.
         table.addSymbol(symbol(0x1000 + 16 * index, 0x1010 + 16 * index, "second" + index, null, 0));
      }

      // Below 256: not kept. Inside the range of 0x1010: dropped by the merge.
      table.addSymbol(symbol(0x10, 0x20, "low", null, 0));
      // 0x1018 lies between 0x1010 and 0x1020, which is inside first1's range.
      table.addSymbol(symbol(0x1018, 0x1020, "inside", null, 0));
      Vector<String> lines = lines(table);
      // 125000 rows remain out of 250002 added, since each duplicate, low and inside are gone.
      // getCount agrees with what was read.
      assertEquals(125000, lines.size());
      assertEquals(125000, table.getCount());
      assertEquals("1010\t1020\tfirst1\n", lines.get(0));
      for (int index = 1; index < lines.size(); index++) {
         // Row i starts at 0x1010+16*i, so the rows are strictly ascending with no gaps: row 1 is
         // at 0x1020 and row 2 at 0x1030.
         assertEquals(Long.toHexString(0x1010 + 16 * index), lines.get(index).split("\t")[0]);
      }
   }

   @Test
   public void symbolLineIsReadBack() {
      Symbol symbol = symbol(0x1a2b, 0x1a40, "f", "dir/a:b.c", 12);
      symbol.setEndLine(14);
      symbol.setExtra("inlined");
      String line = "1a2b\t1a40\tf\tdir/a:b.c:12-14\tinlined\n";
      assertEquals(line, symbol.toString());
      // Parsing the line and writing it again with toString gives the identical line.
      assertEquals(line, new Symbol().parse(line).toString());
      Symbol noFunction = new Symbol().parse("100\t200\tNoFunction\ta.c:-7");
      assertNull(noFunction.getName());
      // A null name is written back as NoFunction, and line -7 prints with its sign.
      assertEquals("100\t200\tNoFunction\ta.c:-7\n", noFunction.toString());
      // Fewer than three fields makes parse return null, and so does a file field with no colon.
      assertNull(new Symbol().parse("100\t200"));
      assertNull(new Symbol().parse("100\t200\tf\tno-line"));
   }

   @Test
   public void mergeKeepsDwarfEntriesAndElfSymbolsOutsideThem() {
      SymbolTable dwarf = new SymbolTable();
      dwarf.addSymbol(symbol(0x1000, 0x1010, "f", "a.c", 3));
      dwarf.addSymbol(symbol(0x1010, 0x1020, "f", "a.c", 4));
      dwarf.addSymbol(symbol(0x1040, 0x1050, "h", "a.c", 9));
      Vector<Symbol> elf = new Vector<>(Arrays.asList(symbol(0x1000, 0x1020, "f", null, 0),
            symbol(0x1008, 0x100c, "inner", null, 0), symbol(0x1020, 0x1048, "g", null, 0),
            symbol(0x1050, 0x1060, "last", null, 0)));
      // f keeps its DWARF lines, inner lies in them, g is cut where h starts, last follows all. The
      // count, which the header writes, holds only what is kept.
      SymbolTable merged = SymbolMerger.merge(elf, dwarf);
      // The ELF f and inner are dropped because they start below the covered end 0x1010. g starts
      // exactly at 0x1020, so it is kept and cut to 0x1040. last starts at 0x1050, which is h's
      // end, so it is also kept.
      assertEquals(5, merged.getCount());
      assertEquals(Arrays.asList("1000\t1010\tf\ta.c:3\n", "1010\t1020\tf\ta.c:4\n", "1020\t1040\tg\n",
            "1040\t1050\th\ta.c:9\n", "1050\t1060\tlast\n"), lines(merged));
   }

   @Test
   public void machOFileIsNamedByItsUuid() throws IOException {
      SymbolTable table = new SymbolTable();
      table.addSymbol(symbol(0x1100, 0x1120, "f", "/src/a.c", 3));
      String path = new File(this.folder.getRoot(), "libx.dylib").getPath();
      // The type is not the literal ELF, so the name uses library name, arch and UUID, in that
      // order, instead of arch, name and build id.
      SymtabFileWriter writer = SymtabFileWriter.create(new SymbolFileInfo("Mach-O", 64L, "arm64", path, "libx.dylib",
            null, null, "0A1B", "1.0.0", table, 0x1000L));
      // create has already written the file, so the table can be closed before the file is read.
      table.close();
      assertEquals(new File(this.folder.getRoot(), "buglySymbol&libx.dylib&arm64&0A1B.symbol").getPath(), writer.getSymtabPath());
      List<String> lines = Files.readAllLines(Paths.get(writer.getSymtabPath()), StandardCharsets.UTF_8);
      assertTrue(lines.contains("UUID:\t0A1B"));
      // The base is subtracted and the file keeps only its name.
      assertEquals("100\t120\tf\ta.c:3", lines.get(lines.size() - 1));
   }
}
