/*
 * Reads zero-terminated strings from a region of a file given by offset and size. It maps that
 * region into memory on first use and keeps the mapping in buffer, which callers may set to null
 * to drop it when done.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;

import java.nio.MappedByteBuffer;

public final class StringTable {
   private String filePath = null;
   private long symtabIndexOffset = 0L;
   private long symtabIndexSize = 0L;
   MappedByteBuffer buffer = null;

   public StringTable(String filePath, long symtabIndexOffset, long symtabIndexSize) {
      this.filePath = filePath;
      this.symtabIndexOffset = symtabIndexOffset;
      this.symtabIndexSize = symtabIndexSize;
   }

   // Reads the zero-terminated string starting at the given index.
   public final String readString(long index) {
      // Returns null for an index outside 0..size-1, for a zero offset or size, or when mapping
      // fails.
      if (index >= 0L && index < this.symtabIndexSize) {
         if (this.buffer == null) {
            boolean mapped = false;
            if (0L != this.symtabIndexOffset && 0L != this.symtabIndexSize) {
               if (this.buffer == null) {
                  this.buffer = FileHelper.mapSymtabIndexFile(this.filePath, this.symtabIndexOffset, this.symtabIndexSize);
                  if (this.buffer != null) {
                     mapped = true;
                  }
               } else {
                  mapped = true;
               }
            }

            if (!mapped) {
               return null;
            }
         }

         long length = 0L;
         StringBuffer text = new StringBuffer();

         // Turns each byte into one char and stops at a zero byte or the end of the mapping; for
         // example, bytes 61 62 00 at the index give "ab".
         while (true) {
            if (index + length >= this.buffer.limit()) {
               return text.toString();
            }

            byte value = this.buffer.get((int) (index + length));
            if (value == 0) {
               return text.toString();
            }

            text.append((char) value);
            ++length;
         }
      }

      return null;
   }
}
