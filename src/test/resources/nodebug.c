/* Built without -g: its functions reach the symbol file from the ELF symbols only. */
static int nodebug_helper(int value)
{
   return value * 3;
}

int nodebug_triple(int value)
{
   return nodebug_helper(value);
}
