package com.tencent.bugly.symtabtool.common.utils;

import java.io.PrintStream;

/**
 * Prints the tool's messages, each with its level: info to standard output, warnings and errors to
 * standard error. A message is formatted only when arguments are given.
 */
public final class LogUtil {
   private LogUtil() {
   }

   public static void info(String message, Object... args) {
      print(System.out, "INFO", message, args);
   }

   public static void warn(String message, Object... args) {
      print(System.err, "WARN", message, args);
   }

   public static void error(String message, Object... args) {
      print(System.err, "ERROR", message, args);
   }

   public static void logException(Throwable e) {
      System.err.print("[ERROR] ");
      e.printStackTrace();
   }

   private static void print(PrintStream stream, String level, String message, Object[] args) {
      if (message != null && args != null && args.length > 0) {
         message = String.format(message, args);
      }

      stream.println("[" + level + "] " + message);
   }
}
