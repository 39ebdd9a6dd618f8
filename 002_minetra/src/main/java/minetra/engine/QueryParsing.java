/*
 * Builds a full-text execution plan from query text. The analyzer splits the text into terms. No
 * terms gives null, one term gives a single query, and several terms give a phrase query with one
 * entry per term. Each term becomes a term, prefix or wildcard query depending on the wildcard
 * markers that unescape puts in.
 */
package minetra.engine;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public final class QueryParsing {
  private QueryParsing() {
  }

  /**
   * Replaces unescaped '*' and '?' wildcards with the special characters
   * 0xffff and 0xfffe that are recognized later. A backslash makes the
   * following character literal.
   */
  public static String unescape(String input) {
    int length = input.length();
    StringBuilder out = new StringBuilder(length);
    int i = 0;
    char c;

    if (length == 0) {
      return "";
    }

    do {
      switch (c = input.charAt(i)) {
        case '\\':
          // A trailing backslash with nothing after it is dropped. For example, "a\*" keeps a
          // literal '*', while "a*" ends in the 0xffff marker.
          if (++i < length) {
            out.append( input.charAt(i));
          }
          break;

        case '?':
          out.append( ( (char) 0xfffe));
          break;

        case '*':
          out.append( ( (char) 0xffff));
          break;

        default:
          out.append( c);
          break;
      }
    }
    while (++i < length);

    return out.toString();
  }

  public static ExecutionPlan parse(Analyzer analyzer, String queryText) {
    TokenStream source = analyzer.tokenStream(null, new StringReader(queryText));
    List<String> terms = new ArrayList<String>();
    Token token;

    while (true) {
      try {
        // A read failure is treated as the end of the stream, and the terms collected so far are
        // kept.
        token = source.next();
      }
      catch (IOException e) {
        token = null;
      }
      if (token == null) {
        break;
      }
      terms.add(token.termText());
    }

    if (terms.size() == 0) {
      return null;
    }
    else if (terms.size() == 1) {
      return makeTerm(terms.get(0));
    }
    else {
      PhraseQuery q = new PhraseQuery();
      for (int i = 0; i < terms.size(); i++) {
        q.add(makeTerm(terms.get(i)));
      }
      return q;
    }
  }

  private static PositionalQuery makeTerm(String term) {
    // For example, "ab" followed by 0xffff becomes a prefix query for "ab". With the marker in the
    // middle, as in "a", 0xffff, "b", the term becomes a wildcard query, as does any term that has
    // a '?' marker.
    if (term.indexOf(0xfffe) == -1) {
      // no '?' in it
      int s = term.indexOf(0xffff);
      if (s == -1) { // no '*' in it
        return new TermQuery(term);
      }
      else if (s == term.length() - 1) {
        // '*' at the end, and on no other places in the string
        return new PrefixQuery(term.substring(0, s));
      }
    }

    return new WildcardQuery(term);
  }
}
