package com.tencent.bugly.symtabtool.common.file;

import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * File helpers of the symbol tables and the writer. Each returns null or false on failure and logs
 * why. Text files are read and written as UTF-8.
 */
public final class FileHelper {
   private FileHelper() {
   }

   // A read-only mapping of size bytes at offset; it stays valid after the file is closed.
   public static MappedByteBuffer mapSymtabIndexFile(String path, long offset, long size) {
      try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
         return file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
      } catch (Exception e) {
         LogUtil.error("Failed to map %s at 0x%x: %s", path, offset, e);
         return null;
      }
   }

   public static BufferedReader openFileReader(File file) {
      try {
         return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
      } catch (IOException e) {
         LogUtil.logException(e);
         return null;
      }
   }

   public static BufferedWriter openFileWriter(File file) {
      try {
         return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
      } catch (IOException e) {
         LogUtil.logException(e);
         return null;
      }
   }

   public static File createTempFile(String prefix, String suffix) {
      try {
         return File.createTempFile(prefix, suffix);
      } catch (IOException e) {
         LogUtil.logException(e);
         return null;
      }
   }

   // For a reader or a writer; a writer's buffered text is written out first.
   public static boolean closeFile(Closeable file) {
      try {
         file.close();
         return true;
      } catch (IOException e) {
         LogUtil.logException(e);
         return false;
      }
   }

   // Opens every file, or none: when one fails, those already opened are closed.
   public static Vector<BufferedReader> openFiles(Vector<File> files) {
      Vector<BufferedReader> readers = new Vector<>();
      for (File file : files) {
         BufferedReader reader = openFileReader(file);
         if (reader == null) {
            closeFiles(readers);
            return null;
         }

         readers.add(reader);
      }

      return readers;
   }

   public static void closeFiles(Vector<BufferedReader> readers) {
      for (BufferedReader reader : readers) {
         closeFile(reader);
      }
   }
}
