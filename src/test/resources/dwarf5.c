/* Built with -gdwarf-5: its unit is skipped and its function comes from the ELF symbols. */
int dwarf5_twice(int value)
{
   return 2 * value;
}
