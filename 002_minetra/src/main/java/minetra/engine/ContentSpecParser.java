/*
 * Parses an element content specification from a token stream into an ANTLR tree. The input is
 * either the keyword EMPTY or ANY, a mixed-content group that opens with PCDATA, or a group of
 * child particles. contentspec is the entry point: it picks one alternative by lookahead,
 * delegates to empty, any, mixed or children, then requires end of input. children and cp call
 * choiceORseq, which calls cp for each particle, so nested parentheses recurse through those two
 * methods. Every rule builds its subtree through the shared adaptor and returns it with its start
 * and stop tokens; separators and suffixes become roots over what was parsed before them.
 */
package minetra.engine;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.RewriteRuleSubtreeStream;
import org.antlr.runtime.tree.RewriteRuleTokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

public class ContentSpecParser extends Parser {
    /**
     * Indexed by token type. The numbers tested in this class map here: 6 is NAME, 7 PCDATA, 8
     * PIPE, 9 TIMES, 10 QUESTION_MARK, 11 PLUS, 12 COMMA, 15 '(' and 16 ')'. In this parser, types
     * 4 (EMPTY) and 5 (ANY) appear only as the types of nodes built by empty and any. The first
     * four entries are the runtime's reserved types. getTokenNames returns this array for use in
     * error messages.
     */
    public static final String[] tokenNames = { "<invalid>", "<EOR>", "<DOWN>",
            "<UP>", "EMPTY", "ANY", "NAME", "PCDATA", "PIPE", "TIMES",
            "QUESTION_MARK", "PLUS", "COMMA", "NAMESTART", "NAMECHAR",
            "'('", "')'" };

    public ContentSpecParser(TokenStream input) {
        super(input);
    }

    /**
     * Builds and links every tree node in all rules, and each rule reads it on every call. It is
     * public, so a replacement adaptor must be assigned before parsing starts. The default
     * produces CommonTree nodes.
     */
    public TreeAdaptor adaptor = new CommonTreeAdaptor();

    public String[] getTokenNames() {
        return ContentSpecParser.tokenNames;
    }

    public String getGrammarFileName() {
        return "com/minetra/core/parser/EltDeclaration.g";
    }

    /**
     * Result of contentspec: the inherited start and stop tokens plus the finished tree, which the
     * caller reads through getTree.
     */
    public static class contentspec_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // contentspec -> EMPTY | ANY | mixed | children
    public final ContentSpecParser.contentspec_return contentspec()
            throws RecognitionException {
        // Entry rule. It picks one of four alternatives from up to two tokens of lookahead, runs
        // it, then matches end of input, so the spec must fill the whole stream. Example: '('
        // PCDATA ... chooses mixed; '(' NAME ... or '(' '(' ... chooses children; a NAME whose
        // text is EMPTY chooses empty.
        ContentSpecParser.contentspec_return retval = new ContentSpecParser.contentspec_return();
        // First token of the rule; it is used together with stop to set the tree's token
        // boundaries.
        retval.start = input.LT(1);

        Object root_0 = null;

        Token EOF5 = null;
        ContentSpecParser.empty_return empty1 = null;

        ContentSpecParser.any_return any2 = null;

        ContentSpecParser.mixed_return mixed3 = null;

        ContentSpecParser.children_return children4 = null;

        Object EOF5_tree = null;

        try {
            // A nil root collects the chosen subtree, and rulePostProcessing later drops it when
            // it holds a single child.
            root_0 = adaptor.nil();

            int alt1 = 4;
            int LA1_0 = input.LA(1);
            // A NAME is accepted here only as a keyword. Its text must be exactly EMPTY or ANY, so
            // a plain element name at top level is a no-viable-alternative error.
            if (LA1_0 == 6) {
                input.LA(2);
                if ("EMPTY".equals(input.LT(1).getText())) {
                    alt1 = 1;
                } else if ("ANY".equals(input.LT(1).getText())) {
                    alt1 = 2;
                } else {
                    NoViableAltException nvae = new NoViableAltException(
                            "49:5: ( empty | any | mixed | children )", 1, 1,
                            input);

                    throw nvae;
                }
            } else if (LA1_0 == 15) {
                // After '(' the second token decides. PCDATA means mixed content, NAME or another
                // '(' starts a child group, and anything else can begin neither.
                int LA1_2 = input.LA(2);

                if (LA1_2 == 7) {
                    alt1 = 3;
                } else if (LA1_2 == 6 || LA1_2 == 15) {
                    alt1 = 4;
                } else {
                    NoViableAltException nvae = new NoViableAltException(
                            "49:5: ( empty | any | mixed | children )", 1, 2,
                            input);

                    throw nvae;
                }
            } else {
                // The first token is neither NAME nor '('. This branch also covers empty input,
                // where the first token is end of file.
                NoViableAltException nvae = new NoViableAltException(
                        "49:5: ( empty | any | mixed | children )", 1, 0,
                        input);

                throw nvae;
            }
            switch (alt1) {
            case 1:

                pushFollow(ContentSpecParser.FOLLOW_empty_in_contentspec);
                empty1 = empty();

                // Pops the follow set pushed before the call. pushFollow and this decrement must
                // stay paired, or later error recovery reads the wrong follow sets.
                _fsp--;

                adaptor.addChild(root_0, empty1.getTree());

            break;
            case 2:

                pushFollow(ContentSpecParser.FOLLOW_any_in_contentspec);
                any2 = any();

                _fsp--;

                adaptor.addChild(root_0, any2.getTree());

            break;
            case 3:

                pushFollow(ContentSpecParser.FOLLOW_mixed_in_contentspec);
                mixed3 = mixed();

                _fsp--;

                adaptor.addChild(root_0, mixed3.getTree());

            break;
            case 4:

                pushFollow(ContentSpecParser.FOLLOW_children_in_contentspec);
                children4 = children();

                _fsp--;

                adaptor.addChild(root_0, children4.getTree());

            break;

            }

            // Type -1 is the runtime's end-of-file token, so any token left after the spec is
            // reported as a mismatch here.
            EOF5 = input.LT(1);
            match(input, -1, ContentSpecParser.FOLLOW_EOF_in_contentspec);

            // LT(-1) is the last token this rule consumed.
            retval.stop = input.LT(-1);

            // Collapses a nil root holding one child into that child. The caller therefore gets,
            // for example, a single EMPTY node rather than a list wrapper.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            // Exceptions propagate unchanged; no rule in this class catches errors for itself.
            throw e;
        }

        return retval;
    }

    /**
     * Holds the single EMPTY node built by empty.
     */
    public static class empty_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // EMPTY
    public final ContentSpecParser.empty_return empty()
            throws RecognitionException {
        // Matches a NAME whose text is EMPTY and puts a new node of type EMPTY (4), with text
        // EMPTY, in the tree in its place. The matched NAME token itself does not appear in the
        // result.
        ContentSpecParser.empty_return retval = new ContentSpecParser.empty_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME6 = null;

        Object NAME6_tree = null;
        RewriteRuleTokenStream stream_NAME = new RewriteRuleTokenStream(
                adaptor, "token NAME");

        try {

            // The text is checked before matching because EMPTY arrives as an ordinary NAME token.
            // A different name fails this predicate even when the caller did not check the text
            // first.
            if (!"EMPTY".equals(input.LT(1).getText())) {
                throw new FailedPredicateException(input, "empty",
                        " \"EMPTY\".equals(input.LT(1).getText()) ");
            }

            NAME6 = input.LT(1);
            match(input, 6, ContentSpecParser.FOLLOW_NAME_in_empty);
            stream_NAME.add(NAME6);

            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
                    adaptor, "token retval", retval != null ? retval.tree
                            : null);

            root_0 = adaptor.nil();

            // The node is created from a type and text alone, so it carries no link to the matched
            // NAME token. Its span comes only from the start and stop boundaries set below.
            adaptor.addChild(root_0, (Object) adaptor.create(4, "EMPTY"));

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the single ANY node built by any.
     */
    public static class any_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // ANY
    public final ContentSpecParser.any_return any()
            throws RecognitionException {
        // Works like empty, but for the text ANY, and produces a node of type ANY (5).
        ContentSpecParser.any_return retval = new ContentSpecParser.any_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME7 = null;

        Object NAME7_tree = null;
        RewriteRuleTokenStream stream_NAME = new RewriteRuleTokenStream(
                adaptor, "token NAME");

        try {

            if (!"ANY".equals(input.LT(1).getText())) {
                throw new FailedPredicateException(input, "any",
                        " \"ANY\".equals(input.LT(1).getText()) ");
            }

            NAME7 = input.LT(1);
            match(input, 6, ContentSpecParser.FOLLOW_NAME_in_any);
            stream_NAME.add(NAME7);

            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
                    adaptor, "token retval", retval != null ? retval.tree
                            : null);

            root_0 = adaptor.nil();

            adaptor.addChild(root_0, (Object) adaptor.create(5, "ANY"));

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the tree built by mixed: a TIMES-rooted tree, or a bare PCDATA node.
     */
    public static class mixed_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // mixed -> '(' PCDATA (PIPE name)* ')' TIMES | '(' PCDATA ')'
    public final ContentSpecParser.mixed_return mixed()
            throws RecognitionException {
        // Parses mixed content in two forms. With names, '(' PCDATA (PIPE name)* ')' TIMES yields
        // a left-nested PIPE tree under TIMES. Without names, '(' PCDATA ')' yields just the
        // PCDATA node. The star is required whenever a PIPE appears, and '(' PCDATA ')' without a
        // star is accepted only when end of input follows.
        ContentSpecParser.mixed_return retval = new ContentSpecParser.mixed_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal8 = null;
        Token PCDATA9 = null;
        Token PIPE10 = null;
        Token char_literal12 = null;
        Token TIMES13 = null;
        Token char_literal14 = null;
        Token PCDATA15 = null;
        Token char_literal16 = null;
        ContentSpecParser.name_return name11 = null;

        Object char_literal8_tree = null;
        Object PCDATA9_tree = null;
        Object PIPE10_tree = null;
        Object char_literal12_tree = null;
        Object TIMES13_tree = null;
        Object char_literal14_tree = null;
        Object PCDATA15_tree = null;
        Object char_literal16_tree = null;

        try {

            // Scans up to four tokens. If the third token is PIPE, alternative 1 is taken at once.
            // If it is ')', the fourth token decides: TIMES gives 1, end of input gives 2, and
            // anything else fails. Example: ( PCDATA ) * picks 1, ( PCDATA ) EOF picks 2, and (
            // PCDATA ) + fails.
            int alt3 = 2;
            int LA3_0 = input.LA(1);
            if (LA3_0 == 15) {
                int LA3_1 = input.LA(2);
                if (LA3_1 == 7) {
                    int LA3_2 = input.LA(3);
                    if (LA3_2 == 16) {
                        int LA3_3 = input.LA(4);
                        if (LA3_3 == 9) {
                            alt3 = 1;
                        } else if (LA3_3 == -1) {
                            alt3 = 2;
                        } else {
                            NoViableAltException nvae = new NoViableAltException(
                                    "65:1: mixed : ( '(' PCDATA ( PIPE name )* ')' TIMES | '(' PCDATA ')' );",
                                    3, 3, input);
                            throw nvae;
                        }
                    } else if (LA3_2 == 8) {
                        alt3 = 1;
                    } else {
                        NoViableAltException nvae = new NoViableAltException(
                                "65:1: mixed : ( '(' PCDATA ( PIPE name )* ')' TIMES | '(' PCDATA ')' );",
                                3, 2, input);
                        throw nvae;
                    }
                } else {
                    NoViableAltException nvae = new NoViableAltException(
                            "65:1: mixed : ( '(' PCDATA ( PIPE name )* ')' TIMES | '(' PCDATA ')' );",
                            3, 1, input);
                    throw nvae;
                }
            } else {
                NoViableAltException nvae = new NoViableAltException(
                        "65:1: mixed : ( '(' PCDATA ( PIPE name )* ')' TIMES | '(' PCDATA ')' );",
                        3, 0, input);
                throw nvae;
            }
            switch (alt3) {
            case 1:

                // The nil root starts with PCDATA as its only child. The '(' is matched but builds
                // no node.
                root_0 = adaptor.nil();

                char_literal8 = input.LT(1);
                match(input, 15, ContentSpecParser.FOLLOW_LPAREN_in_mixed);
                PCDATA9 = input.LT(1);
                match(input, 7, ContentSpecParser.FOLLOW_PCDATA_in_mixed);
                PCDATA9_tree = (Object) adaptor.create(PCDATA9);
                adaptor.addChild(root_0, PCDATA9_tree);

                // Runs once per PIPE-name pair and stops at the first other token, which must then
                // be ')'.
                loop2: do {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);
                    if (LA2_0 == 8) {
                        alt2 = 1;
                    }

                    switch (alt2) {
                    case 1:

                        PIPE10 = input.LT(1);
                        match(input, 8, ContentSpecParser.FOLLOW_PIPE_in_mixed);
                        PIPE10_tree = (Object) adaptor.create(PIPE10);
                        // Example for ( PCDATA | a | b ) *. The first PIPE takes the nil root's
                        // child, giving (PIPE PCDATA a). The second PIPE takes that whole tree as
                        // its child, giving (PIPE (PIPE PCDATA a) b). TIMES then wraps the result.
                        // Each extra name adds one level on the left.
                        root_0 = (Object) adaptor.becomeRoot(PIPE10_tree,
                                root_0);

                        pushFollow(ContentSpecParser.FOLLOW_name_in_mixed);
                        name11 = name();

                        _fsp--;

                        adaptor.addChild(root_0, name11.getTree());

                    break;

                    default:
                        break loop2;
                    }
                } while (true);

                char_literal12 = input.LT(1);
                // ')' builds no node, and the TIMES that must follow becomes the top node. With no
                // names it sits directly over PCDATA, as in ( PCDATA ) *.
                match(input, 16, ContentSpecParser.FOLLOW_RPAREN_in_mixed);
                TIMES13 = input.LT(1);
                match(input, 9, ContentSpecParser.FOLLOW_TIMES_in_mixed);
                TIMES13_tree = (Object) adaptor.create(TIMES13);
                root_0 = (Object) adaptor.becomeRoot(TIMES13_tree, root_0);

            break;
            case 2:

                // No operator node is built in this branch, so postprocessing returns the bare
                // PCDATA node and the parentheses leave no trace.
                root_0 = adaptor.nil();

                char_literal14 = input.LT(1);
                match(input, 15, ContentSpecParser.FOLLOW_LPAREN_in_mixed_alt2);
                PCDATA15 = input.LT(1);
                match(input, 7, ContentSpecParser.FOLLOW_PCDATA_in_mixed_alt2);
                PCDATA15_tree = (Object) adaptor.create(PCDATA15);
                adaptor.addChild(root_0, PCDATA15_tree);

                char_literal16 = input.LT(1);
                match(input, 16, ContentSpecParser.FOLLOW_RPAREN_in_mixed_alt2);

            break;

            }
            // Both alternatives end here, and stop is the last token consumed: TIMES or ')'.
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the group tree built by children, with or without a suffix root over it.
     */
    public static class children_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // children -> choiceORseq (QUESTION_MARK | TIMES | PLUS)?
    public final ContentSpecParser.children_return children()
            throws RecognitionException {
        // Parses a parenthesised group followed by an optional repetition suffix. Without a suffix
        // the group's tree is returned as is. With one, the suffix token becomes root over it, so
        // ( a , b ) + yields PLUS over the COMMA tree.
        ContentSpecParser.children_return retval = new ContentSpecParser.children_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK18 = null;
        Token TIMES19 = null;
        Token PLUS20 = null;
        ContentSpecParser.choiceORseq_return choiceORseq17 = null;

        Object QUESTION_MARK18_tree = null;
        Object TIMES19_tree = null;
        Object PLUS20_tree = null;

        try {

            root_0 = adaptor.nil();

            // The group is parsed first and added under the nil root, so a following suffix can
            // become root over it.
            pushFollow(ContentSpecParser.FOLLOW_choiceORseq_in_children);
            choiceORseq17 = choiceORseq();

            _fsp--;

            adaptor.addChild(root_0, choiceORseq17.getTree());

            // One token of lookahead picks the suffix: TIMES, QUESTION_MARK or PLUS. Any other
            // token, end of input included, leaves alt4 at 4, which matches no case below, so the
            // suffix is skipped.
            int alt4 = 4;
            switch (input.LA(1)) {
            case 9:
                alt4 = 2;
                break;
            case 10:
                alt4 = 1;
                break;
            case 11:
                alt4 = 3;
                break;
            default:
                break;
            }

            switch (alt4) {
            case 1:

                QUESTION_MARK18 = input.LT(1);
                match(input, 10, ContentSpecParser.FOLLOW_QUESTION_MARK_in_children);
                QUESTION_MARK18_tree = (Object) adaptor
                        .create(QUESTION_MARK18);
                root_0 = (Object) adaptor.becomeRoot(QUESTION_MARK18_tree,
                        root_0);

            break;
            case 2:

                TIMES19 = input.LT(1);
                match(input, 9, ContentSpecParser.FOLLOW_TIMES_in_children);
                TIMES19_tree = (Object) adaptor.create(TIMES19);
                root_0 = (Object) adaptor.becomeRoot(TIMES19_tree, root_0);

            break;
            case 3:

                PLUS20 = input.LT(1);
                match(input, 11, ContentSpecParser.FOLLOW_PLUS_in_children);
                PLUS20_tree = (Object) adaptor.create(PLUS20);
                root_0 = (Object) adaptor.becomeRoot(PLUS20_tree, root_0);

            break;

            }
            // stop is the suffix if one was matched, otherwise the group's closing ')'.
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the tree of one parenthesised group.
     */
    public static class choiceORseq_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // choiceORseq -> '(' cp ((PIPE cp)+ | (COMMA cp)*) ')'
    public final ContentSpecParser.choiceORseq_return choiceORseq()
            throws RecognitionException {
        // Parses '(' cp, then either a choice (one or more PIPE cp) or a sequence (zero or more
        // COMMA cp), then ')'. The separator after the first particle fixes the kind for the whole
        // group, so ( a | b , c ) fails at the COMMA because ')' is expected after the choice
        // loop. A single particle in parentheses yields just that particle's tree.
        ContentSpecParser.choiceORseq_return retval = new ContentSpecParser.choiceORseq_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal31 = null;
        Token PIPE33 = null;
        Token COMMA35 = null;
        Token char_literal37 = null;
        ContentSpecParser.cp_return cp32 = null;

        ContentSpecParser.cp_return cp34 = null;

        ContentSpecParser.cp_return cp36 = null;

        Object char_literal31_tree = null;
        Object PIPE33_tree = null;
        Object COMMA35_tree = null;
        Object char_literal37_tree = null;

        try {

            root_0 = adaptor.nil();

            char_literal31 = input.LT(1);
            match(input, 15, ContentSpecParser.FOLLOW_LPAREN_in_choiceORseq);
            pushFollow(ContentSpecParser.FOLLOW_cp_in_choiceORseq);
            cp32 = cp();

            _fsp--;

            adaptor.addChild(root_0, cp32.getTree());

            int alt9 = 2;
            int LA9_0 = input.LA(1);
            // PIPE starts a choice. COMMA, or an immediate ')', selects the sequence branch, whose
            // loop may run zero times.
            if (LA9_0 == 8) {
                alt9 = 1;
            } else if (LA9_0 == 12 || LA9_0 == 16) {
                alt9 = 2;
            } else {
                // Any other token here is an error. A single suffix after the first particle has
                // already been consumed by cp, so this branch is reached by, for example, a second
                // suffix or a NAME with no separator.
                NoViableAltException nvae = new NoViableAltException(
                        "84:13: ( ( PIPE cp )+ | ( COMMA cp )* )", 9, 0, input);
                throw nvae;
            }
            switch (alt9) {
            case 1:

                // Counts the PIPE-cp pairs matched; at least one is required.
                int cnt7 = 0;
                loop7: do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);
                    if (LA7_0 == 8) {
                        alt7 = 1;
                    }

                    switch (alt7) {
                    case 1:

                        PIPE33 = input.LT(1);
                        match(input, 8, ContentSpecParser.FOLLOW_PIPE_in_choiceORseq);
                        PIPE33_tree = (Object) adaptor.create(PIPE33);
                        // Choices nest on the left as in mixed: ( a | b | c ) yields (PIPE (PIPE a
                        // b) c), the outer PIPE being the last one read.
                        root_0 = (Object) adaptor.becomeRoot(PIPE33_tree,
                                root_0);

                        pushFollow(ContentSpecParser.FOLLOW_cp_in_choiceORseq_choice);
                        cp34 = cp();

                        _fsp--;

                        adaptor.addChild(root_0, cp34.getTree());

                    break;

                    default:
                        if (cnt7 >= 1)
                            break loop7;
                        EarlyExitException eee = new EarlyExitException(7,
                                input);
                        throw eee;
                    }
                    cnt7++;
                } while (true);

            break;
            case 2:

                // Stops at the first token that is not COMMA; ')' is then required.
                loop8: do {
                    int alt8 = 2;
                    int LA8_0 = input.LA(1);
                    if (LA8_0 == 12) {
                        alt8 = 1;
                    }

                    switch (alt8) {
                    case 1:

                        COMMA35 = input.LT(1);
                        match(input, 12, ContentSpecParser.FOLLOW_COMMA_in_choiceORseq);
                        COMMA35_tree = (Object) adaptor.create(COMMA35);
                        // Sequences nest the same way: ( a , b , c ) yields (COMMA (COMMA a b) c).
                        // Reading the inner nodes first keeps the particles in source order.
                        root_0 = (Object) adaptor.becomeRoot(COMMA35_tree,
                                root_0);

                        pushFollow(ContentSpecParser.FOLLOW_cp_in_choiceORseq_seq);
                        cp36 = cp();

                        _fsp--;

                        adaptor.addChild(root_0, cp36.getTree());

                    break;

                    default:
                        break loop8;
                    }
                } while (true);

            break;

            }

            // The closing ')' is required in both branches and builds no node. A group's tree
            // therefore starts at its last separator or, for a single particle, at the particle
            // itself.
            char_literal37 = input.LT(1);
            match(input, 16, ContentSpecParser.FOLLOW_RPAREN_in_choiceORseq);
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the tree of one content particle, with its suffix as root when present.
     */
    public static class cp_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // cp -> (name | choiceORseq) (QUESTION_MARK | TIMES | PLUS)?
    public final ContentSpecParser.cp_return cp()
            throws RecognitionException {
        // Parses one content particle: a NAME, or a nested group through choiceORseq, which calls
        // back into cp. An optional suffix then becomes root over the particle. Example: a *
        // yields (TIMES a), and ( a | b ) ? yields (QUESTION_MARK (PIPE a b)).
        ContentSpecParser.cp_return retval = new ContentSpecParser.cp_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK40 = null;
        Token TIMES41 = null;
        Token PLUS42 = null;
        ContentSpecParser.name_return name38 = null;

        ContentSpecParser.choiceORseq_return choiceORseq39 = null;

        Object QUESTION_MARK40_tree = null;
        Object TIMES41_tree = null;
        Object PLUS42_tree = null;

        try {

            root_0 = adaptor.nil();

            int alt10 = 2;
            int LA10_0 = input.LA(1);
            // A NAME starts a simple particle and '(' a nested group. Any other token, such as ')'
            // right after '(' or a separator, has no viable alternative.
            if (LA10_0 == 6) {
                alt10 = 1;
            } else if (LA10_0 == 15) {
                alt10 = 2;
            } else {
                NoViableAltException nvae = new NoViableAltException(
                        "88:5: ( name | choiceORseq )", 10, 0, input);
                throw nvae;
            }
            switch (alt10) {
            case 1:

                pushFollow(ContentSpecParser.FOLLOW_name_in_cp);
                name38 = name();

                _fsp--;

                adaptor.addChild(root_0, name38.getTree());

            break;
            case 2:

                pushFollow(ContentSpecParser.FOLLOW_choiceORseq_in_cp);
                // Nested parentheses alternate between cp and choiceORseq, so each nesting level
                // adds two Java stack frames.
                choiceORseq39 = choiceORseq();

                _fsp--;

                adaptor.addChild(root_0, choiceORseq39.getTree());

            break;

            }

            // Same suffix choice as in children. Only one suffix is taken, so a second one is left
            // for the caller to reject.
            int alt11 = 4;
            switch (input.LA(1)) {
            case 9:
                alt11 = 2;
                break;
            case 10:
                alt11 = 1;
                break;
            case 11:
                alt11 = 3;
                break;
            default:
                break;
            }

            switch (alt11) {
            case 1:

                QUESTION_MARK40 = input.LT(1);
                match(input, 10, ContentSpecParser.FOLLOW_QUESTION_MARK_in_cp);
                QUESTION_MARK40_tree = (Object) adaptor
                        .create(QUESTION_MARK40);
                root_0 = (Object) adaptor.becomeRoot(QUESTION_MARK40_tree,
                        root_0);

            break;
            case 2:

                TIMES41 = input.LT(1);
                match(input, 9, ContentSpecParser.FOLLOW_TIMES_in_cp);
                TIMES41_tree = (Object) adaptor.create(TIMES41);
                root_0 = (Object) adaptor.becomeRoot(TIMES41_tree, root_0);

            break;
            case 3:

                PLUS42 = input.LT(1);
                match(input, 11, ContentSpecParser.FOLLOW_PLUS_in_cp);
                PLUS42_tree = (Object) adaptor.create(PLUS42);
                root_0 = (Object) adaptor.becomeRoot(PLUS42_tree, root_0);

            break;

            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Holds the single node built by name.
     */
    public static class name_return extends ParserRuleReturnScope {
        public Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // name -> NAME
    public final ContentSpecParser.name_return name()
            throws RecognitionException {
        // Matches one NAME token and returns it as a single node carrying the token's text.
        ContentSpecParser.name_return retval = new ContentSpecParser.name_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME43 = null;

        Object NAME43_tree = null;

        try {

            root_0 = adaptor.nil();

            NAME43 = input.LT(1);
            // mixed calls this right after PIPE without checking lookahead, so ( PCDATA | ) *
            // fails here with a mismatched token.
            match(input, 6, ContentSpecParser.FOLLOW_NAME_in_name);
            NAME43_tree = (Object) adaptor.create(NAME43);
            adaptor.addChild(root_0, NAME43_tree);

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        } catch (Throwable e) {
            throw e;
        }

        return retval;
    }

    /**
     * Follow sets passed to match and pushFollow. Their bit positions stand for token types, and
     * the runtime uses them to resynchronise after a mismatched token.
     */
    public static final BitSet FOLLOW_empty_in_contentspec = new BitSet(new long[] { 0x00 });
    public static final BitSet FOLLOW_any_in_contentspec = new BitSet(new long[] { 0x00 });
    public static final BitSet FOLLOW_mixed_in_contentspec = new BitSet(new long[] { 0x00 });
    public static final BitSet FOLLOW_children_in_contentspec = new BitSet(new long[] { 0x00 });
    public static final BitSet FOLLOW_EOF_in_contentspec = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_NAME_in_empty = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_NAME_in_any = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_LPAREN_in_mixed = new BitSet(new long[] { 0x80 });
    public static final BitSet FOLLOW_PCDATA_in_mixed = new BitSet(new long[] { 0x10100 });
    public static final BitSet FOLLOW_PIPE_in_mixed = new BitSet(new long[] { 0x40 });
    public static final BitSet FOLLOW_name_in_mixed = new BitSet(new long[] { 0x10100 });
    public static final BitSet FOLLOW_RPAREN_in_mixed = new BitSet(new long[] { 0x200 });
    public static final BitSet FOLLOW_TIMES_in_mixed = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_LPAREN_in_mixed_alt2 = new BitSet(new long[] { 0x80 });
    public static final BitSet FOLLOW_PCDATA_in_mixed_alt2 = new BitSet(new long[] { 0x10000 });
    public static final BitSet FOLLOW_RPAREN_in_mixed_alt2 = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_choiceORseq_in_children = new BitSet(new long[] { 0xE02 });
    public static final BitSet FOLLOW_QUESTION_MARK_in_children = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_TIMES_in_children = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_PLUS_in_children = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_LPAREN_in_choice = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_choice = new BitSet(new long[] { 0x100 });
    public static final BitSet FOLLOW_PIPE_in_choice = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_choice_loop = new BitSet(new long[] { 0x10100 });
    public static final BitSet FOLLOW_RPAREN_in_choice = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_LPAREN_in_seq = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_seq = new BitSet(new long[] { 0x11000 });
    public static final BitSet FOLLOW_COMMA_in_seq = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_seq_loop = new BitSet(new long[] { 0x11000 });
    public static final BitSet FOLLOW_RPAREN_in_seq = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_LPAREN_in_choiceORseq = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_choiceORseq = new BitSet(new long[] { 0x11100 });
    public static final BitSet FOLLOW_PIPE_in_choiceORseq = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_choiceORseq_choice = new BitSet(new long[] { 0x10100 });
    public static final BitSet FOLLOW_COMMA_in_choiceORseq = new BitSet(new long[] { 0x8040 });
    public static final BitSet FOLLOW_cp_in_choiceORseq_seq = new BitSet(new long[] { 0x11000 });
    public static final BitSet FOLLOW_RPAREN_in_choiceORseq = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_name_in_cp = new BitSet(new long[] { 0xE02 });
    public static final BitSet FOLLOW_choiceORseq_in_cp = new BitSet(new long[] { 0xE02 });
    public static final BitSet FOLLOW_QUESTION_MARK_in_cp = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_TIMES_in_cp = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_PLUS_in_cp = new BitSet(new long[] { 0x02 });
    public static final BitSet FOLLOW_NAME_in_name = new BitSet(new long[] { 0x02 });
}
