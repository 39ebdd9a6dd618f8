package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;

/**
 * Implement the fn:replace function.
 */

public class RegexReplace extends FunctionBase
{

  /** Types of the arguments. */
  private static final SequenceType[] argTypes = { SequenceType.ofAtomicType((short) 318, (short) 3),
      SequenceType.ofAtomicType((short) 318), SequenceType.ofAtomicType((short) 318), SequenceType.ofAtomicType((short) 318) };

  /** Check the number of arguments. */
  public boolean checkNargs(int nargs)
  {
    return (nargs == 4 || nargs == 3);
  }

  /** Evaluate on values. */
  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
  {
    // Flags default to empty when only three arguments are given.
    String flags = "";
    if (args.length == 4)
      flags = args[3].asString();
    // A null input is treated as the empty string, so the result is then the empty string.
    String src = args[0] == null ? "" : args[0].asString();
    return new StringValue(replace(info, src, args[1].asString(), args[2].asString(), flags));
  }

  /**
   * Does the replacement taking into account escape characters. '$' followed by
   * a digit is replaced by the subexpression, and a '\' followed by a $ sign is
   * replaced by a '$' single character.
   */

  public static String replace(SourceInfo info, final String src, final String regex, final String repl, final String flags)
  {

    MatchesFunction.checkFlags(flags, info);

    Regex matcher;
    try
    {
      matcher = new Regex(regex, flags);
      // A pattern that matches the empty string is rejected with FORX0003 before any replacement
      // is made.
      if (matcher.matches(""))
      {
        throw new MinetraXQueryErrorException(info, "FORX0003",
            "Regular expression \"" + regex + "\" matches the empty string");
      }
    }
    catch (LocatedParseException e)
    {
      throw new MinetraXQueryParseException(info, "FORX0002", e, "Regular expression \"" + regex + "\": " + e.getMessage());
    }

    int i, start = 0;
    char c;
    int srclen = src.length();
    MatchResult match = new MatchResult();
    StringBuilder result = new StringBuilder(src.length());
    int repllen = repl.length();

    while (matcher.search(src, start, srclen, match))
    {
      final int matchstart = match.getBeginning(0);
      // Append everything from start until the match
      result.append(src.substring(start, matchstart));

      // Perform the replacement
      final int nGroups = match.getNumberOfGroups();
      for (i = 0; i < repllen; ++i)
      {
        c = repl.charAt(i);
        if (c == '\\')
        {
          // A backslash must escape either a backslash or a dollar sign; anything else, or a
          // backslash at the end, is FORX0004.
          if (i + 1 == repllen)
            throw new MinetraXQueryParseException(info, "FORX0004", "Replacement string ends in unescaped \\");
          if (repl.charAt(i + 1) == '\\')
          {
            result.append('\\');
            ++i;
          }
          else if (repl.charAt(i + 1) == '$')
          {
            result.append('$');
            ++i;
          }
          else
            throw new MinetraXQueryParseException(info, "FORX0004", "Single unescaped \\ in replacement string at " + i);
        }
        else if (c == '$')
        {
          if (i + 1 == repllen)
            throw new MinetraXQueryParseException(info, "FORX0004", "Replacement string ends in unescaped $");
          ++i;
          c = repl.charAt(i);
          if (c < '0' || c > '9')
            throw new MinetraXQueryParseException(info, "FORX0004",
                "Single unescaped $ not followed by a number in replacement string at " + i);
          int group = c - '0';
          // Group digits are taken greedily only while the number still names an existing group;
          // for example, with 12 groups "$123" reads group 12 followed by a literal "3".
          while (i < repllen - 1 && group < nGroups)
          {
            ++i;
            c = repl.charAt(i);
            if (c < '0' || c > '9')
            {
              --i;
              break;
            }
            group = 10 * group + (c - '0');
            if (group >= nGroups)
            {
              --i;
              group = (group - (c - '0')) / 10;
              break;
            }
          }
          // A reference to a group that does not exist, such as "$5" with three groups, inserts
          // nothing; a group that did not take part in the match also adds nothing.
          if (group < nGroups)
          {
            final String capturedText = match.getCapturedText(group);
            if (capturedText != null)
              result.append(capturedText);
          }
        }
        else
        {
          result.append(c);
        }
      }

      // Advance start to the position after the match
      start = match.getEnd(0);

      // If we have an empty match, we get stuck, so make sure we
      // advance to the next position:
      if (start == matchstart)
      {
        // After an empty match one source character is copied and skipped so the loop always moves
        // forward; at the end of the input it stops instead.
        if (start >= srclen)
          break;
        result.append(src.charAt(start++));
      }
    }
    // Puts together what remains to be scanned
    result.append(src.substring(start));
    return result.toString();
  }

  @Override
  public boolean acceptsNullArgs()
  {
    return false;
  }

  public SequenceType getType()
  {
    return SequenceType.ofAtomicType((short) 318);
  }

  @Override
  public SequenceType[] getTypes(int argc)
  {
    return argTypes;
  }
}
