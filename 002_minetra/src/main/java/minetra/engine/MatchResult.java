package minetra.engine;

import org.apache.xerces.impl.xpath.regex.Match;

/**
 * The groups found by the last {@link Regex} match: Xerces' {@link Match} holds the beginnings,
 * ends and captured texts.
 */
public class MatchResult extends Match {
}
