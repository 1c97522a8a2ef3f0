package com.tencent.bugly.symtabtool.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {
   private Utils() {
   }

   // UTF-8 URL encoding, so that a module name fits in a file name: "lib a&b.so" gives "lib+a%26b.so".
   public static String urlEncodeString(String text) {
      try {
         return URLEncoder.encode(text, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         LogUtil.logException(e);
         return null;
      }
   }

   // The current local date and time, such as "2026-12-16 15:57:40".
   public static String getDateTime() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
   }
}
