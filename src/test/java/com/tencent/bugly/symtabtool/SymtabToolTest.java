/*
 * Runs the tool end to end. Each test copies a library from the test resources into a temporary
 * folder, then calls SymtabTool.run, or an ElfParser, ElfHeader or ArmAttributes entry point, on
 * that copy. It then reads the written symbol file back and checks its header lines and symbol
 * rows. The tests expect exit code 0 when every input is written, and 1 when any input is rejected
 * or no path is given.
 */
package com.tencent.bugly.symtabtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.proguard.ArmAttributes;
import com.tencent.bugly.symtabtool.proguard.ElfHeader;
import com.tencent.bugly.symtabtool.proguard.ElfParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its command line does on the libraries of src/test/resources (build.txt made
 * them). Expected values were read once with readelf, nm and addr2line.
 */
public class SymtabToolTest {
   private static final String[] FIXTURE_LINES = {
      "square\tfixture.c:5", "square\tfixture.c:6", "square\tfixture.c:7", "sum_squares\tfixture.c:10",
      "sum_squares\tfixture.c:11", "sum_squares\tfixture.c:12", "sum_squares\tfixture.c:13",
      "sum_squares\tfixture.c:12", "sum_squares\tfixture.c:15", "sum_squares\tfixture.c:16"};

   /**
    * JUnit makes a fresh folder for each test and deletes it afterwards, so symbol files from one
    * test never show up in another test's listing.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Copies the named classpath resource into the temporary folder and returns the copy's path.
    * The tool writes its output beside this copy.
    */
   private String copy(String name) throws IOException {
      File file = new File(this.folder.getRoot(), name);
      try (InputStream input = SymtabToolTest.class.getResourceAsStream("/" + name)) {
         Files.copy(input, file.toPath());
      }

      return file.getPath();
   }

   /**
    * Reads a written symbol file by its expected name. A wrong name throws NoSuchFileException
    * rather than returning an empty list.
    */
   private List<String> symbolFile(String name) throws IOException {
      return Files.readAllLines(new File(this.folder.getRoot(), name).toPath(), StandardCharsets.UTF_8);
   }

   // The symbol lines without their addresses.
   private static String[] namesAndLines(List<String> lines) {
      // The rows start after the Symbol table: heading. If the heading were missing, indexOf would
      // give -1 and the header lines would be included as well.
      List<String> rows = lines.subList(lines.indexOf("Symbol table:") + 1, lines.size());
      String[] result = new String[rows.size()];
      for (int index = 0; index < result.length; index++) {
         // The split makes at most three parts, so the third keeps the name and everything after
         // it. For 1000\t1007\tsquare\tfixture.c:5 it yields square\tfixture.c:5.
         result[index] = rows.get(index).split("\t", 3)[2];
      }

      return result;
   }

   @Test
   public void writesElfSymbolsOfALibraryWithoutDebugInfo() throws IOException {
      assertEquals(0, SymtabTool.run(new String[]{this.copy("libnodebug.so")}));
      // The output name joins the arch, the library name and the build id with &. Here the build
      // id is the .text fold checked in the next test.
      List<String> lines = this.symbolFile("buglySymbol&x86_64&libnodebug.so&814c3474ff674bc17af400adfd4b442c.symbol");
      assertEquals("File:\t" + new File(this.folder.getRoot(), "libnodebug.so").getPath(), lines.get(0));
      assertEquals(Arrays.asList("Format:\tELF/64-Bit", "Arch:\tx86_64", "Symbols:\t2", "Tool Version:\t1.0.0",
            "File Version:\t1.4", "SHA-1:\t814c3474ff674bc17af400adfd4b442c"), lines.subList(1, 7));
      // Built Time changes with every run, so only its yyyy-MM-dd HH:mm:ss shape is checked.
      assertTrue(lines.get(7).matches("Built Time:\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
      // Without DWARF each row holds only start, end and name, because Symbol.toString adds no
      // file field when the file is null.
      assertEquals(Arrays.asList("Symbol table:", "1000\t1012\tnodebug_helper", "1012\t1029\tnodebug_triple"),
            lines.subList(8, lines.size()));
   }

   @Test
   public void buildIdComesFromTheNoteElseFromText() throws IOException {
      // readelf -n: a937d68c151d23ec0cef5408d1eaeac0763e2586, of which the last 16 bytes count.
      assertEquals("151d23ec0cef5408d1eaeac0763e2586", ElfParser.extractBuildId(this.copy("libfixture.so")));
      // No note: the XOR fold of the 16-byte blocks of .text.
      assertEquals("814c3474ff674bc17af400adfd4b442c", ElfParser.extractBuildId(this.copy("libnodebug.so")));
   }

   @Test
   public void archComesFromTheMachineAndArmAttributes() throws IOException {
      assertEquals("x86_64", ElfParser.extractArch(this.copy("libnodebug.so")));
      assertEquals("arm64-v8a", ElfParser.extractArch(this.copy("libarm64.so")));
      assertEquals("armeabi-v7a", ElfParser.extractArch(this.copy("libarm.so")));

      // An .ARM.attributes section at offset 3: Tag_CPU_name "5TE", Tag_compatibility 0 "gnu",
      // Tag_CPU_arch 5 (v5TE). Without Tag_CPU_arch there is no answer.
      byte[] section = {0, 0, 0, 'A', 31, 0, 0, 0, 'a', 'e', 'a', 'b', 'i', 0, 1, 20, 0, 0, 0,
            5, '5', 'T', 'E', 0, 32, 0, 'g', 'n', 'u', 0, 6, 5, 8, 1, 9, 2};
      // A plain file is enough, because readArch takes a path, a byte order and the section's
      // offset rather than a whole ELF file.
      File file = this.folder.newFile("attributes");
      Files.write(file.toPath(), section);
      assertEquals("armeabi", ArmAttributes.readArch(file.getPath(), BinaryFileReader.LITTLE_ENDIAN, 3L));
      // Byte 30 holds tag 6 in front of the value 5. Rewriting it as 7 leaves the section without
      // Tag_CPU_arch.
      section[30] = 7;
      Files.write(file.toPath(), section);
      assertNull(ArmAttributes.readArch(file.getPath(), BinaryFileReader.LITTLE_ENDIAN, 3L));
   }

   @Test
   public void rejectedFilesAreSkippedAndTheRestWritten() throws IOException {
      File text = this.folder.newFile("notes.txt");
      Files.write(text.toPath(), "not an ELF file".getBytes(StandardCharsets.UTF_8));
      String missing = new File(this.folder.getRoot(), "missing.so").getPath();
      // isElfFile returns false both for wrong contents and for a path that does not exist, rather
      // than throwing.
      assertFalse(ElfHeader.isElfFile(text.getPath()));
      assertFalse(ElfHeader.isElfFile(missing));

      // The same header with byte order 2 (big-endian) is rejected.
      byte[] elf = Files.readAllBytes(new File(this.copy("libnodebug.so")).toPath());
      // Byte 5 of the ELF identification is the data encoding: 1 means little-endian and 2 means
      // big-endian.
      elf[5] = 2;
      File bigEndian = this.folder.newFile("libbig.so");
      Files.write(bigEndian.toPath(), elf);
      // isElfFile still accepts this file, so the rejection must come from ElfHeader.parse.
      assertTrue(ElfHeader.isElfFile(bigEndian.getPath()));
      assertNull(ElfHeader.parse(bigEndian.getPath()));

      // readelf -S: .symtab holds 168 bytes at 0x3028, its size at 0x33e0; 0x6a8 bytes run past the end.
      elf[5] = 1;
      // This sets the second little-endian byte of the .symtab size, turning 0xa8 into 0x6a8.
      elf[0x33e0 + 1] = 6;
      File shortTable = this.folder.newFile("libshort.so");
      Files.write(shortTable.toPath(), elf);

      String nodebug = new File(this.folder.getRoot(), "libnodebug.so").getPath();
      // Of five inputs, four are rejected for different reasons. The exit code is 1, yet the good
      // library is still written.
      assertEquals(1, SymtabTool.run(new String[]{text.getPath(), missing, bigEndian.getPath(), shortTable.getPath(), nodebug}));
      // Listing only the output files shows that no file is left behind for any rejected input.
      String[] written = this.folder.getRoot().list((dir, name) -> name.startsWith("buglySymbol"));
      assertArrayEquals(new String[]{"buglySymbol&x86_64&libnodebug.so&814c3474ff674bc17af400adfd4b442c.symbol"}, written);
      // An empty argument list also exits with 1.
      assertEquals(1, SymtabTool.run(new String[0]));
   }

   @Test
   public void debugLibraryGivesFunctionFileAndLine() throws IOException {
      assertEquals(0, SymtabTool.run(new String[]{this.copy("libfixture.so")}));
      List<String> lines = this.symbolFile("buglySymbol&x86_64&libfixture.so&151d23ec0cef5408d1eaeac0763e2586.symbol");
      assertTrue(lines.contains("SO Version:\t1.2.3"));
      // The 13 rows are the ten DWARF rows plus three rows taken from .symtab.
      assertTrue(lines.contains("Symbols:\t13"));
      List<String> rows = lines.subList(lines.indexOf("Symbol table:") + 1, lines.size());
      // addr2line -f: square at 0x1000 is fixture.c:5, sum_squares at 0x102a is fixture.c:13.
      assertEquals("1000\t1007\tsquare\tfixture.c:5", rows.get(0));
      // Row 6 is the seventh fixture line, which ties one address to what addr2line reports.
      assertEquals("102a\t1037\tsum_squares\tfixture.c:13", rows.get(6));
      // Only the first ten rows come from DWARF, so Arrays.copyOf cuts off the rest before
      // comparing.
      assertArrayEquals(FIXTURE_LINES, Arrays.copyOf(namesAndLines(lines), 10));
      // nodebug.c has no DWARF, and the DWARF 5 unit of dwarf5.c is skipped: both come from .symtab.
      assertEquals(Arrays.asList("1048\t105a\tnodebug_helper", "105a\t1071\tnodebug_triple", "1071\t107f\tdwarf5_twice"),
            rows.subList(10, rows.size()));
   }

   @Test
   public void malformedDwarfFailsTheFile() throws IOException {
      File library = new File(this.copy("libfixture.so"));
      byte[] elf = Files.readAllBytes(library.toPath());
      // readelf -S: .debug_info is at 0x3087; a unit length past the section's end is malformed.
      elf[0x3087 + 3] = 0x7f;
      // The library is overwritten in place, so both calls below see the damaged copy.
      Files.write(library.toPath(), elf);
      // A malformed DWARF unit fails the whole file rather than falling back to .symtab alone.
      assertNull(ElfParser.parse(library.getPath()));
      assertEquals(1, SymtabTool.run(new String[]{library.getPath()}));
   }

   @Test
   public void armLibrariesGiveTheSameFunctionsAndLines() throws IOException {
      assertEquals(0, SymtabTool.run(new String[]{this.copy("libarm.so"), this.copy("libarm64.so")}));
      List<String> arm = this.symbolFile("buglySymbol&armeabi-v7a&libarm.so&b0abef089df01af9cacd062b9254caf7.symbol");
      List<String> arm64 = this.symbolFile("buglySymbol&arm64-v8a&libarm64.so&58d5a04283840c7bc3bafde5865bf0d4.symbol");
      // The 32-bit ARM build reports ELF/32-Bit and the ARM64 build reports ELF/64-Bit.
      assertEquals("Format:\tELF/32-Bit", arm.get(1));
      assertEquals("Format:\tELF/64-Bit", arm64.get(1));
      // Unlike the x86_64 library, these files hold exactly the ten DWARF rows, so each whole
      // table is compared.
      assertArrayEquals(FIXTURE_LINES, namesAndLines(arm));
      assertArrayEquals(FIXTURE_LINES, namesAndLines(arm64));
      // nm: sum_squares is at 0x190 in libarm.so and at 0x270 in libarm64.so.
      assertTrue(arm.contains("190\t1a0\tsum_squares\tfixture.c:10"));
      // The addresses differ between builds while the names and lines match. Here 0x27c - 0x270
      // gives a 12-byte range.
      assertTrue(arm64.contains("270\t27c\tsum_squares\tfixture.c:10"));
   }
}
