/* Test library of the DWARF path; build.txt holds the commands that made the .so files. */
__attribute__((section(".bugly_version"), used)) static const char version[] = "1.2.3";

static int square(int value)
{
   return value * value;
}

int sum_squares(int count)
{
   int total = 0;
   for (int i = 0; i < count; i++) {
      total += square(i);
   }
   return total;
}
