package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

/**
 * Builds the table that the symbol file is written from: the ELF symbols alone, or the DWARF
 * entries with the ELF symbols of the code that has no DWARF entry.
 */
public final class SymbolMerger {
   private SymbolMerger() {
   }

   public static SymbolTable merge(Vector<Symbol> symbols) {
      SymbolTable table = new SymbolTable();
      return table.addSymbols(symbols) ? table : null;
   }

   /**
    * Keeps every DWARF entry, and each ELF symbol whose address lies in no DWARF entry's range. Both
    * come in address order, so one pass decides it. An ELF symbol kept is cut at the next DWARF
    * entry, because SymbolTable.merge drops what starts inside the last range it wrote. The DWARF
    * table is closed here.
    */
   public static SymbolTable merge(Vector<Symbol> symbols, SymbolTable dwarfTable) {
      SymbolTable table = new SymbolTable();
      boolean added = true;
      // The largest end among the DWARF entries that start at or before the current ELF symbol.
      long dwarfEnd = 0L;
      Symbol entry = dwarfTable.nextSymbol();
      for (int index = 0; added && index < symbols.size(); index++) {
         Symbol symbol = symbols.get(index);
         for (; added && entry != null && entry.getAddress() <= symbol.getAddress(); entry = dwarfTable.nextSymbol()) {
            dwarfEnd = Math.max(dwarfEnd, entry.getEnd());
            added = table.addSymbol(entry);
         }

         if (added && symbol.getAddress() >= dwarfEnd) {
            if (entry != null && entry.getAddress() < symbol.getEnd()) {
               symbol.setEnd(entry.getAddress());
            }

            added = table.addSymbol(symbol);
         }
      }

      for (; added && entry != null; entry = dwarfTable.nextSymbol()) {
         added = table.addSymbol(entry);
      }

      dwarfTable.close();
      return added ? table : null;
   }
}
