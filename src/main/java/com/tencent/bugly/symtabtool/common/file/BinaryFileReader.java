/*
 * Wraps a buffered file stream with a running position, so fixed-size unsigned integers can be
 * read in either byte order while the stream only moves forward. Half, word and xword reads go
 * through readValue, which calls readByte once per byte and so throws EOFException at the end of
 * the file. read and seek instead report a short file by returning false. The length taken at
 * construction bounds seek.
 */
package com.tencent.bugly.symtabtool.common.file;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file from its start, forward only: unsigned values of 1, 2, 4 and 8 bytes in the
 * reader's byte order, byte arrays, and forward skips.
 */
public final class BinaryFileReader {
   /**
    * The byte order is only ever compared with LITTLE_ENDIAN, so any other value reads big-endian.
    */
   public static final long LITTLE_ENDIAN = 1L;
   public static final long BIG_ENDIAN = 0L;
   private final InputStream input;
   private final long length;
   private long position = 0L;
   private long endian = LITTLE_ENDIAN;

   public BinaryFileReader(String path) throws IOException {
      this(path, LITTLE_ENDIAN);
   }

   public BinaryFileReader(String path, long endian) throws IOException {
      File file = new File(path);
      this.input = new BufferedInputStream(new FileInputStream(file));
      this.length = file.length();
      this.endian = endian;
   }

   public final void setEndian(long endian) {
      this.endian = endian;
   }

   // Fills the whole array; false when fewer bytes are left or on an error.
   public final boolean read(byte[] data) {
      try {
         for (int done = 0; done < data.length; ) {
            int count = this.input.read(data, done, data.length - done);
            if (count < 0) {
               return false;
            }

            done += count;
            this.position += count;
         }

         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public final long readByte() throws IOException {
      int value = this.input.read();
      if (value < 0) {
         throw new EOFException("Unexpected end of file");
      }

      ++this.position;
      return value;
   }

   public final long readHalf() throws IOException {
      return this.readValue(2);
   }

   public final long readWord() throws IOException {
      return this.readValue(4);
   }

   public final long readXword() throws IOException {
      return this.readValue(8);
   }

   private long readValue(int size) throws IOException {
      long value = 0L;
      for (int index = 0; index < size; index++) {
         long next = this.readByte();
         if (LITTLE_ENDIAN == this.endian) {
            // Little-endian: byte number index lands at bit 8*index, so the bytes 0x34, 0x12 read
            // as a half give 0x1234.
            value |= next << (8 * index);
         } else {
            // Big-endian: earlier bytes shift up, so the bytes 0x12, 0x34 give 0x1234.
            value = (value << 8) | next;
         }
      }

      return value;
   }

   // Moves count bytes forward from the current position; false when the file ends before that.
   public final boolean seek(long count) {
      // The count is checked up front against the stored length, so a seek past the end moves
      // nothing; seek(0) returns true.
      if (count < 0L || count > this.length - this.position) {
         return false;
      }

      try {
         for (long left = count; left > 0L; ) {
            long skipped = this.input.skip(left);
            // skip may move less than asked, hence the loop; a result of 0 counts as failure so
            // the loop cannot spin.
            if (skipped <= 0L) {
               return false;
            }

            left -= skipped;
            this.position += skipped;
         }

         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public final boolean close() {
      try {
         this.input.close();
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
