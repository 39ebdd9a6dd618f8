/*
 * Finds a pattern in a string with a Boyer-Moore style search. The constructor builds a
 * bad-character skip table indexed by character code modulo the table size. matches then compares
 * right to left from the end of each window and shifts by the table entry of the character where
 * comparison stopped. Characters that collide in the table share the smallest shift. With
 * ignoreCase, the table also covers upper- and lower-case forms and the search runs in
 * matchesIgnoreCase.
 */
package minetra.engine;

public class BoyerMooreMatcher
{
  public char[] pattern;

  public int[] skipTable;

  public boolean ignoreCase;

  /**
   * Every entry starts at the pattern length; each pattern character then lowers its entry to its
   * distance from the pattern's end, and the last occurrence wins. For 'abcab' with a large table,
   * 'a' gets 1, 'b' 0, 'c' 2 and any other character 5.
   */
  public BoyerMooreMatcher(String pat, int tableSize, boolean ignoreCase)
  {
    pattern = pat.toCharArray();
    skipTable = new int[tableSize];
    this.ignoreCase = ignoreCase;

    int length = pattern.length;

    for (int i = 0; i < skipTable.length; i++)
    {
      skipTable[i] = length;
    }

    for (int i = 0; i < length; i++)
    {
      char ch = pattern[i];
      int diff = (length - i - 1);
      int index = ch % skipTable.length;

      if (diff < skipTable[index])
      {
        skipTable[index] = diff;
      }

      if (this.ignoreCase)
      {
        ch = Character.toUpperCase(ch);
        index = ch % skipTable.length;

        if (diff < skipTable[index])
        {
          skipTable[index] = diff;
        }

        ch = Character.toLowerCase(ch);
        index = ch % skipTable.length;

        if (diff < skipTable[index])
        {
          skipTable[index] = diff;
        }
      }
    }
  }

  /**
   * Returns the index in text where the pattern starts, checking windows from start whose end does
   * not pass limit; an empty pattern matches at start, and -1 means no match.
   */
  public int matches(String text, int start, int limit)
  {
    if (ignoreCase)
    {
      return matchesIgnoreCase(text, start, limit);
    }

    int plength = pattern.length;

    if (plength == 0)
    {
      return start;
    }

    int index = start + plength;

    while (index <= limit)
    {
      int pindex = plength;
      int nindex = index + 1;

      char ch;

      do
      {
        --index;
        ch = text.charAt(index);
        --pindex;

        if (ch != pattern[pindex])
        {
          break;
        }

        if (pindex == 0)
        {
          return index;
        }
      } while (pindex > 0);

      // Shifts by the stopping character's skip entry plus one, but never to less than one past
      // the previous window end, so the window always advances.
      index += skipTable[ch % skipTable.length] + 1;

      if (index < nindex)
      {
        index = nindex;
      }
    }

    return -1;
  }

  /**
   * Runs the same search, but two characters match when they are equal, equal after upper-casing,
   * or equal after lower-casing those upper-cased forms.
   */
  public int matchesIgnoreCase(String text, int start, int limit)
  {
    int plength = pattern.length;

    if (plength == 0)
    {
      return start;
    }

    int index = start + plength;

    while (index <= limit)
    {
      int pindex = plength;
      int nindex = index + 1;

      char ch;

      do
      {
        --index;
        char ch1 = ch = text.charAt(index);
        --pindex;
        char ch2 = pattern[pindex];

        if (ch1 != ch2)
        {
          ch1 = Character.toUpperCase(ch1);
          ch2 = Character.toUpperCase(ch2);

          if (ch1 != ch2 && Character.toLowerCase(ch1) != Character.toLowerCase(ch2))
          {
            break;
          }
        }

        if (pindex == 0)
        {
          return index;
        }
      } while (pindex > 0);

      index += skipTable[ch % skipTable.length] + 1;

      if (index < nindex)
      {
        index = nindex;
      }
    }

    return -1;
  }
}
