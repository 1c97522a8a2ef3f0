package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import com.tencent.bugly.symtabtool.common.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * Reads the CPU architecture of a 32-bit ARM file from its .ARM.attributes section: version byte
 * 'A', then a subsection (length, vendor "aeabi") whose file-scope attributes hold Tag_CPU_arch.
 */
public final class ArmAttributes {
   private static final long TAG_FILE = 1L;
   private static final long TAG_CPU_ARCH = 6L;
   private static final long TAG_COMPATIBILITY = 32L;
   // Tag_CPU_arch value of ARMv7; later architectures have larger values.
   private static final long CPU_ARCH_V7 = 10L;

   private ArmAttributes() {
   }

   /**
    * Returns "armeabi-v7a" for ARMv7 or later, "armeabi" for earlier ones, and null when the
    * section cannot be read or has no Tag_CPU_arch.
    */
   public static String readArch(String filePath, long endian, long offset) {
      BinaryFileReader reader = null;
      try {
         reader = new BinaryFileReader(filePath, endian);
         if (!reader.seek(offset) || 'A' != reader.readByte()) {
            LogUtil.warn("Unknown format of the .ARM.attributes section");
            return null;
         }

         // The subsection length is followed by the vendor name.
         reader.readWord();
         StringBuilder vendor = new StringBuilder();
         for (long value = reader.readByte(); 0L != value; value = reader.readByte()) {
            vendor.append((char) value);
         }

         if (!"aeabi".equals(vendor.toString()) || TAG_FILE != reader.readByte()) {
            LogUtil.warn("No file attributes of aeabi in the .ARM.attributes section");
            return null;
         }

         // The size counts the tag byte and the size word themselves.
         byte[] attributes = new byte[(int) reader.readWord() - 5];
         if (!reader.read(attributes)) {
            return null;
         }

         ByteBuffer data = ByteBuffer.wrap(attributes);
         while (data.hasRemaining()) {
            long tag = DwarfSymbolReader.readUleb(data);
            if (TAG_CPU_ARCH == tag) {
               return DwarfSymbolReader.readUleb(data) >= CPU_ARCH_V7 ? "armeabi-v7a" : "armeabi";
            } else if (TAG_COMPATIBILITY == tag) {
               DwarfSymbolReader.readUleb(data);
               DwarfSymbolReader.readString(data);
            } else if (4L == tag || 5L == tag || 67L == tag || (tag > 32L && 1L == (tag & 1L))) {
               // Tag_CPU_raw_name, Tag_CPU_name, Tag_conformance and odd tags above 32 are strings.
               DwarfSymbolReader.readString(data);
            } else {
               DwarfSymbolReader.readUleb(data);
            }
         }

         LogUtil.warn("No Tag_CPU_arch in the .ARM.attributes section");
         return null;
      } catch (Exception e) {
         LogUtil.error("Failed to read the .ARM.attributes section: %s", e);
         return null;
      } finally {
         if (reader != null) {
            reader.close();
         }
      }
   }
}
