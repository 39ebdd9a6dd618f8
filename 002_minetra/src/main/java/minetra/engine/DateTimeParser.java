/*
 * Parses XML Schema date, time, partial-date and duration literals by recursive descent over ANTLR
 * tokens, storing each component in public int fields and rejecting bad values through error(),
 * which throws MinetraXQueryTypeException. A caller gets an instance from parse(), which sets a
 * DateLexer over the text, then calls one top-level rule such as dateTime(), gYear() or
 * duration(), and reads the public fields afterwards. Top-level rules combine shared sub-rules
 * (yearMonthDay, hourMinuteSecond, timeZone, twoDigits) that all write the same fields, so later
 * parts depend on earlier ones; dayPart, for example, reads year and month. The validating flag is
 * set by the date and time rules but not by the duration rules, and it switches on digit-count and
 * range checks. Structural errors surface as ANTLR RecognitionExceptions instead.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 *  Parser for ISO 8601-style date notations, modified for XML schema.
 */
public class DateTimeParser extends Parser {

	/**
	 * Indexed by token type: the numbers passed to match() and compared with LA() are positions in
	 * this array, e.g. 4 is NUMBER, 5 is '-', 6 is 'T', 9 is 'Z' and 11 is 'P'.
	 */
	public static final String[] tokenNames = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>", "NUMBER", "'-'", "'T'", "':'", "'.'", "'Z'", "'+'", "'P'", "'Y'", "'M'", "'D'", "'H'", "'S'"
	};

        public String[] getTokenNames() { return tokenNames; }
	public String getGrammarFileName() { return "com/minetra/xquery/datetime/Date.g"; }

	/**
	 * Builds the lexer, token stream and parser for one string and records typeName and sourceText
	 * for error messages. Nothing is parsed yet, so the caller must follow with one rule method
	 * and then read the public fields. typeName only appears in messages; it does not choose a
	 * rule.
	 */
	public static DateTimeParser parse(String str, String typeName) {
            DateLexer lexer = new DateLexer(new ANTLRStringStream(str));
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            DateTimeParser parser = new DateTimeParser(tokens);
            parser.typeName = typeName;
            parser.sourceText = str;
            parser.lexer = lexer;
            return parser;
	}

	/**
	 * Integer.parseInt converts the token text; a value beyond the int range, such as a ten-digit
	 * year 9999999999, throws NumberFormatException rather than the type exception raised by
	 * error().
	 */
	private int toInt(String s) {
            return Integer.parseInt(s);
	}

        /**
         * This always throws MinetraXQueryTypeException. The column is taken from the lexer and is
         * appended only when it lies strictly inside the text and is non-zero.
         */
        private void error(String msg) {
            // Example: typeName "xs:date" with input "2023-02-30" gives "Error in xs:date: day
            // value outside of 1..28 (value is: '2023-02-30')", possibly followed by a column.
            String total = "Error in " + typeName + ": " + msg + " (value is: '" + sourceText + "')";
            int col = lexer.getCharPositionInLine();
            if (col != 0 && col < sourceText.length()) total += " at " + col;
            throw new MinetraXQueryTypeException(total);
        }


        /**
         * Gregorian rule: a year divisible by 4 is a leap year, except a century, which must also
         * be divisible by 400. So 2024 and 2000 are leap years and 1900 is not.
         */
        private static boolean isLeapYear(int year) {
            return ((year % 4) == 0) && ((year % 100) != 0 || (year % 400) == 0);
        }
        
	/**
	 *  Returns number of days in a valid year/month combination
	 */
	public static int daysInMonth(int y, int m) {
            // Any month other than 4, 6, 9, 11 and 2 falls through to 31, including out-of-range
            // values such as 0 or 13. The 24:00:00 rollover in time() depends on this, because
            // month is still 0 there.
            switch (m) {
                case 4: case 6: case 9: case 11:
                    return 30;
                case 2:
                    // February gets 29 days in a leap year or when y is 0. gMonthDay() never
                    // parses a year, so year stays 0 and --02-29 passes the day check.
                    return (isLeapYear(y) || y == 0) ? 29: 28;
            }
            return 31;
	}


	/**
	 * Turns on the digit-count and range checks in yearPart, twoDigits and the *Part rules, and
	 * the 24:00:00 handling. The date and time rules set it to true, but duration,
	 * yearMonthDuration and dayTimeDuration do not, so on a fresh parser durations skip all of
	 * those checks.
	 */
	private boolean validating;

	/**
	 * Only parse() sets typeName, sourceText and lexer, and error() reads all three.
	 */
	private String typeName;

	private String sourceText;

        private DateLexer lexer;

	//--------- PUBLIC FIELDS ---------//

	public boolean negative;

	/**
	 * Results of the last rule run. year holds only the magnitude; a leading '-' sets negative
	 * instead. In the duration rules the same fields hold the Y, M and D amounts. Fields a rule
	 * does not touch keep their defaults, e.g. gYear leaves month and day at 0.
	 */
	public int year;
	public int month;
	public int day;

	/**
	 * Time of day after any 24:00:00 rollover; in durations, these hold the H, M and S amounts.
	 */
	public int hour;
	public int minute;
	public int second;
	/**
	 * Fractional seconds as whole nanoseconds, 0 when no fraction was given; see secondPart for
	 * the conversion.
	 */
	public int fractionNanos;

	/**
	 * True after 'Z' or a ±hh:mm offset. timeZoneMinutes is then the signed offset: 0 for 'Z' on a
	 * fresh parser, -330 for -05:30.
	 */
	public boolean hasTimeZone;
	public int timeZoneMinutes;

    /**
     * parse() is the entry point that also sets typeName, sourceText and lexer. An instance made
     * with this constructor alone keeps them null, and error() dereferences lexer.
     */
    public DateTimeParser(TokenStream input) {
        super(input);
    }
    

	/**
	 * A wrong token always throws MismatchedTokenException carrying the expected type ttype. The
	 * follow argument is not used, so parsing stops at the first mismatch instead of continuing.
	 */
	public void mismatch(IntStream input, int ttype, BitSet follow)
		throws RecognitionException
	{
		throw new MismatchedTokenException(ttype, input);
	}

    /**
     * Accepts [-]yyyy-mm-ddThh:mm:ss[.f][tz] and must reach end of input. Example:
     * 2023-12-31T24:00:00Z ends with year 2024, month 1, day 1, hour 0 and hasTimeZone true.
     */
    public final void dateTime() throws RecognitionException {
        // Set before any sub-rule runs, so yearPart, twoDigits and every range check validate.
        validating = true;

        int alt1=2;
        int LA1_0 = input.LA(1);

        // A leading '-' only sets negative; the year that follows is still stored as a positive
        // number.
        if ( (LA1_0==5) ) {
            alt1=1;
        }
        switch (alt1) {
            case 1 :
                match(input,5,FOLLOW_5_in_dateTime);
                negative = true;
                break;
        }

        // pushFollow and _fsp-- bracket each sub-rule call to keep the inherited follow stack
        // balanced. Dropping either half leaves the stack pointer off for every later call.
        pushFollow(FOLLOW_yearMonthDay_in_dateTime);
        yearMonthDay();
        _fsp--;

        // Token 6 is the 'T' between the date and the time.
        match(input,6,FOLLOW_6_in_dateTime);
        pushFollow(FOLLOW_hourMinuteSecond_in_dateTime);
        hourMinuteSecond();
        _fsp--;

        int alt2=2;
        int LA2_0 = input.LA(1);

        // Lookahead '-', 'Z' or '+' starts a time zone. Anything else means no zone, and the next
        // token must be end of input.
        if ( (LA2_0==5||(LA2_0>=9 && LA2_0<=10)) ) {
            alt2=1;
        }
        switch (alt2) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_dateTime);
                timeZone();
                _fsp--;
                break;
        }

        // -1 is EOF, so trailing text such as an extra digit or a second zone fails here with
        // MismatchedTokenException.
        match(input,-1,FOLLOW_EOF_in_dateTime);
    }

    /**
     * Same as dateTime without the time part: [-]yyyy-mm-dd[tz].
     */
    public final void date() throws RecognitionException {
        validating = true;

        int alt3=2;
        int LA3_0 = input.LA(1);

        if ( (LA3_0==5) ) {
            alt3=1;
        }
        switch (alt3) {
            case 1 :
                match(input,5,FOLLOW_5_in_date);
                negative = true;
                break;
        }

        pushFollow(FOLLOW_yearMonthDay_in_date);
        yearMonthDay();
        _fsp--;

        int alt4=2;
        int LA4_0 = input.LA(1);

        if ( (LA4_0==5||(LA4_0>=9 && LA4_0<=10)) ) {
            alt4=1;
        }
        switch (alt4) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_date);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_date);
    }

    /**
     * The order is required: dayPart checks the day against daysInMonth(year, month), so year and
     * month must already be stored. Example: 2023-02-29 fails at the day with maximum 28, while
     * 2024-02-29 passes.
     */
    public final void yearMonthDay() throws RecognitionException {
        pushFollow(FOLLOW_yearPart_in_yearMonthDay);
        yearPart();
        _fsp--;

        // A missing '-' between the parts is a MismatchedTokenException, not an error() message.
        match(input,5,FOLLOW_5_first_in_yearMonthDay);
        pushFollow(FOLLOW_monthPart_in_yearMonthDay);
        monthPart();
        _fsp--;

        match(input,5,FOLLOW_5_second_in_yearMonthDay);
        pushFollow(FOLLOW_dayPart_in_yearMonthDay);
        dayPart();
        _fsp--;
    }

    /**
     * Parses hh:mm:ss[.f][tz] with no date. Year, month and day stay 0 unless 24:00:00 rolls over,
     * which sets day to 1 because daysInMonth(0, 0) is 31.
     */
    public final void time() throws RecognitionException {
        validating = true;

        pushFollow(FOLLOW_hourMinuteSecond_in_time);
        hourMinuteSecond();
        _fsp--;

        int alt5=2;
        int LA5_0 = input.LA(1);

        if ( (LA5_0==5||(LA5_0>=9 && LA5_0<=10)) ) {
            alt5=1;
        }
        switch (alt5) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_time);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_time);
    }

    /**
     * Parses hh:mm:ss[.f] into hour, minute, second and fractionNanos, then applies the 24-hour
     * rule. The rollover uses the year, month and day already stored, which is why dateTime parses
     * the date first.
     */
    public final void hourMinuteSecond() throws RecognitionException {
        pushFollow(FOLLOW_hourPart_in_hourMinuteSecond);
        hourPart();
        _fsp--;

        // Token 7 is the ':' separator; both must be present.
        match(input,7,FOLLOW_7_first_in_hourMinuteSecond);
        pushFollow(FOLLOW_minutePart_in_hourMinuteSecond);
        minutePart();
        _fsp--;

        match(input,7,FOLLOW_7_second_in_hourMinuteSecond);
        pushFollow(FOLLOW_secondPart_in_hourMinuteSecond);
        secondPart();
        _fsp--;

        // 24:00:00 stands for midnight at the start of the next day
        if ( validating && hour==24 ) {
            // Only exactly 24:00:00 with no fraction is accepted; 24:30:00 or 24:00:00.5 reaches
            // error().
            if ( minute==0 && second==0 && fractionNanos==0 ) {
                hour = 0;
                // Example: 2023-12-31T24:00:00 gives day 32 > 31, so day becomes 1, then month 13
                // > 12, so month becomes 1 and year 2024. 2024-02-28T24:00:00 just becomes
                // 2024-02-29.
                if (++day > daysInMonth(year,month)) {
                    day = 1;
                    if (++month > 12) {
                        month = 1;
                        year++;
                    }
                }
            }
            else {
                error("hour can only be 24 if minute and seconds are 0");
            }
        }
    }

    /**
     * [-]yyyy-mm[tz]. day stays 0 and no day check runs.
     */
    public final void gYearMonth() throws RecognitionException {
        validating = true;

        int alt6=2;
        int LA6_0 = input.LA(1);

        if ( (LA6_0==5) ) {
            alt6=1;
        }
        switch (alt6) {
            case 1 :
                match(input,5,FOLLOW_5_first_in_gYearMonth);
                negative = true;
                break;
        }

        pushFollow(FOLLOW_yearPart_in_gYearMonth);
        yearPart();
        _fsp--;

        match(input,5,FOLLOW_5_second_in_gYearMonth);
        pushFollow(FOLLOW_monthPart_in_gYearMonth);
        monthPart();
        _fsp--;

        int alt7=2;
        int LA7_0 = input.LA(1);

        if ( (LA7_0==5||(LA7_0>=9 && LA7_0<=10)) ) {
            alt7=1;
        }
        switch (alt7) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_gYearMonth);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_gYearMonth);
    }

    /**
     * [-]yyyy[tz]. Only year, negative and the zone fields are set.
     */
    public final void gYear() throws RecognitionException {
        validating = true;

        int alt8=2;
        int LA8_0 = input.LA(1);

        if ( (LA8_0==5) ) {
            alt8=1;
        }
        switch (alt8) {
            case 1 :
                match(input,5,FOLLOW_5_in_gYear);
                negative = true;
                break;
        }

        pushFollow(FOLLOW_yearPart_in_gYear);
        yearPart();
        _fsp--;

        int alt9=2;
        int LA9_0 = input.LA(1);

        if ( (LA9_0==5||(LA9_0>=9 && LA9_0<=10)) ) {
            alt9=1;
        }
        switch (alt9) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_gYear);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_gYear);
    }

    /**
     * --mm-dd[tz]: two leading '-' tokens and no year, so negative is never set and the day limit
     * uses year 0.
     */
    public final void gMonthDay() throws RecognitionException {
        validating = true;

        // Both dashes are required; "-05-01" fails on the second match because a NUMBER follows
        // the first dash.
        match(input,5,FOLLOW_5_first_in_gMonthDay);
        match(input,5,FOLLOW_5_second_in_gMonthDay);
        pushFollow(FOLLOW_monthPart_in_gMonthDay);
        monthPart();
        _fsp--;

        match(input,5,FOLLOW_5_third_in_gMonthDay);
        pushFollow(FOLLOW_dayPart_in_gMonthDay);
        dayPart();
        _fsp--;

        int alt10=2;
        int LA10_0 = input.LA(1);

        if ( (LA10_0==5||(LA10_0>=9 && LA10_0<=10)) ) {
            alt10=1;
        }
        switch (alt10) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_gMonthDay);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_gMonthDay);
    }

    /**
     * --mm[tz]. Only month and the zone fields are set.
     */
    public final void gMonth() throws RecognitionException {
        validating = true;

        match(input,5,FOLLOW_5_first_in_gMonth);
        match(input,5,FOLLOW_5_second_in_gMonth);
        pushFollow(FOLLOW_monthPart_in_gMonth);
        monthPart();
        _fsp--;

        int alt11=2;
        int LA11_0 = input.LA(1);

        if ( (LA11_0==5||(LA11_0>=9 && LA11_0<=10)) ) {
            alt11=1;
        }
        switch (alt11) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_gMonth);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_gMonth);
    }

    /**
     * ---dd[tz]. month is 0, so dayPart's limit is daysInMonth(0, 0), which is 31.
     */
    public final void gDay() throws RecognitionException {
        validating = true;

        match(input,5,FOLLOW_5_first_in_gDay);
        match(input,5,FOLLOW_5_second_in_gDay);
        match(input,5,FOLLOW_5_third_in_gDay);
        pushFollow(FOLLOW_dayPart_in_gDay);
        dayPart();
        _fsp--;

        int alt12=2;
        int LA12_0 = input.LA(1);

        if ( (LA12_0==5||(LA12_0>=9 && LA12_0<=10)) ) {
            alt12=1;
        }
        switch (alt12) {
            case 1 :
                pushFollow(FOLLOW_timeZone_in_gDay);
                timeZone();
                _fsp--;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_gDay);
    }

    /**
     * Reads one NUMBER of any length into year. Under validation, fewer than four digits fails
     * ("999"), more than four fails unless the value is at least 10000 ("01999" fails, "12345"
     * passes), and year 0 ("0000") fails. error() throws, so the first failing check is the only
     * one reported.
     */
    public final void yearPart() throws RecognitionException {
        Token n = null;

        // LT(1) is captured before match() consumes the token, so its text can still be read
        // afterward.
        n = input.LT(1);
        match(input,4,FOLLOW_NUMBER_in_yearPart);

        year = toInt(n.getText());
        if (validating)
        {
            if ( n.getText().length()<4 )
                error("year needs to have four digits");
            else if ( year<10000 && n.getText().length()>4 )
                error("more than four digits for year are only allowed if necessary (|year| >= 10000)");
            if ( year==0 )
                error("the year 0 is prohibited");
        }
    }

    /**
     * Two digits into month; under validation only 01..12 pass.
     */
    public final void monthPart() throws RecognitionException {
        int twoDigits = 0;

        pushFollow(FOLLOW_twoDigits_in_monthPart);
        twoDigits=twoDigits();
        _fsp--;

        month = twoDigits;
        if ( validating && (month<1 || month>12) )
            error("month value outside of 1..12)");
    }

    /**
     * The upper bound comes from the year and month fields at call time: 30 for 04, 29 for 02 in a
     * leap year, and 31 whenever month is 0.
     */
    public final void dayPart() throws RecognitionException {
        int twoDigits = 0;

        pushFollow(FOLLOW_twoDigits_in_dayPart);
        twoDigits=twoDigits();
        _fsp--;

        day = twoDigits;
        if (validating)
        {
            int max = daysInMonth(year,month);
            if ( day<1 || day>max)
                error("day value outside of 1.." + max);
        }
    }

    /**
     * Accepts 00..24 under validation. 24 is let through so that hourMinuteSecond can decide
     * whether it means midnight of the next day. In durations there is no check at all.
     */
    public final void hourPart() throws RecognitionException {
        int twoDigits = 0;

        pushFollow(FOLLOW_twoDigits_in_hourPart);
        twoDigits=twoDigits();
        _fsp--;

        hour = twoDigits;
        if ( validating && (hour>24) )
            error("hour value greater than 24");
    }

    /**
     * 00..59 under validation. In a duration there is no check, so PT90M leaves minute at 90.
     */
    public final void minutePart() throws RecognitionException {
        int twoDigits = 0;

        pushFollow(FOLLOW_twoDigits_in_minutePart);
        twoDigits=twoDigits();
        _fsp--;

        minute = twoDigits;
        if ( validating && (minute>59) )
            error("minute value greater than 59");
    }

    /**
     * Reads whole seconds, then an optional '.' and a NUMBER for the fraction. Under validation
     * only 00..59 pass, so a seconds value of 60 is rejected.
     */
    public final void secondPart() throws RecognitionException {
        Token fraction = null;
        int twoDigits = 0;

        pushFollow(FOLLOW_twoDigits_in_secondPart);
        twoDigits=twoDigits();
        _fsp--;

        int alt13=2;
        int LA13_0 = input.LA(1);

        // Token 8 is '.'. Without it, fraction stays null and fractionNanos keeps its previous
        // value, 0 on a fresh parser.
        if ( (LA13_0==8) ) {
            alt13=1;
        }
        switch (alt13) {
            case 1 :
                match(input,8,FOLLOW_8_in_secondPart);
                fraction = input.LT(1);
                match(input,4,FOLLOW_NUMBER_in_secondPart);
                break;
        }

        second = twoDigits;
        if ( validating && (second>59) )
            error("second value greater than 59");
        if (fraction != null)
        {
            // converts fraction to nanoseconds
            BigDecimal bd = new BigDecimal("." + fraction.getText());
            fractionNanos = (int)(bd.multiply( BigDecimal.valueOf(1000000000L) ).longValue());
        }
    }

    /**
     * Accepts 'Z', or a sign followed by two-digit hours, ':' and two-digit minutes. The local
     * negative hides the field of the same name, so a '-' offset only changes timeZoneMinutes,
     * never the value's own sign.
     */
    public final void timeZone() throws RecognitionException {
        int hr = 0;
        int mn = 0;
        boolean negative = false;
        int tzHour = 0;
        int tzMinute = 0;

        int alt15=2;
        int LA15_0 = input.LA(1);

        // 'Z' sets hasTimeZone and leaves timeZoneMinutes at its current value, 0 on a fresh
        // parser.
        if ( (LA15_0==9) ) {
            alt15=1;
        }
        else if ( (LA15_0==5||LA15_0==10) ) {
            alt15=2;
        }
        else {
            // Reached only when the lookahead is none of 'Z', '-' or '+'. The callers in this
            // class test for those same three tokens before calling.
            NoViableAltException nvae =
                new NoViableAltException("277:1: timeZone : ( 'Z' | ( '-' | '+' ) hr= twoDigits ':' mn= twoDigits );", 15, 0, input);

            throw nvae;
        }
        switch (alt15) {
            case 1 :
                match(input,9,FOLLOW_9_in_timeZone);
                hasTimeZone = true;
                break;
            case 2 :
                int alt14=2;
                int LA14_0 = input.LA(1);

                if ( (LA14_0==5) ) {
                    alt14=1;
                }
                else if ( (LA14_0==10) ) {
                    alt14=2;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("283:5: ( '-' | '+' )", 14, 0, input);

                    throw nvae;
                }
                switch (alt14) {
                    case 1 :
                        match(input,5,FOLLOW_5_in_timeZone);
                        negative = true;
                        break;
                    case 2 :
                        match(input,10,FOLLOW_10_in_timeZone);
                        break;
                }

                pushFollow(FOLLOW_twoDigits_first_in_timeZone);
                // hr and mn go through twoDigits, so under validation each needs exactly two
                // digits and +5:00 fails.
                hr=twoDigits();
                _fsp--;

                match(input,7,FOLLOW_7_in_timeZone);
                pushFollow(FOLLOW_twoDigits_second_in_timeZone);
                mn=twoDigits();
                _fsp--;

                hasTimeZone = true;
                tzHour = hr;
                tzMinute = mn;
                // Minutes are range-checked on their own. The hour has no separate limit and is
                // bounded only by the total checked below.
                if ( tzMinute>59 )
                	error("time zone minute component is outside of 0..59");
                // offset in minutes, at most 14 hours either way
                timeZoneMinutes = (negative ? -1 : 1) * (tzMinute + tzHour*60);
                if ( timeZoneMinutes > 14*60 || timeZoneMinutes < -14*60 )
                	error("time zone outside of -14..+14");
                break;
        }
    }

    /**
     * Returns a NUMBER token's integer value. Under validation the text must be exactly two
     * characters, so "7" and "007" fail while "07" gives 7. Without validation any length is
     * accepted.
     */
    public final int twoDigits() throws RecognitionException {
        int res = 0;
        Token n = null;

        n = input.LT(1);
        match(input,4,FOLLOW_NUMBER_in_twoDigits);

        if ( validating && n.getText().length()!=2 )
            error("expected a two digit number but found " + n.getText());
        res = toInt(n.getText());
        return res;
    }

    /**
     * Parses [-]P[nY][nM][nD][T...], with each component optional but in that fixed order and at
     * least one required. Example: -P1Y2M3DT4H sets negative, year 1, month 2, day 3 and hour 4.
     */
    public final void duration() throws RecognitionException {
        boolean hadOne = false;

        int alt16=2;
        int LA16_0 = input.LA(1);

        if ( (LA16_0==5) ) {
            alt16=1;
        }
        switch (alt16) {
            case 1 :
                match(input,5,FOLLOW_5_in_duration);
                negative = true;
                break;
        }

        match(input,11,FOLLOW_11_in_duration);

        int alt17=2;
        int LA17_0 = input.LA(1);

        // A NUMBER alone cannot tell year, month and day apart, so the second token of lookahead
        // picks the branch: a NUMBER followed by 'Y' is a year.
        if ( (LA17_0==4) ) {
            int LA17_1 = input.LA(2);

            if ( (LA17_1==12) ) {
                alt17=1;
            }
        }
        switch (alt17) {
            case 1 :
                pushFollow(FOLLOW_yearPart_in_duration);
                yearPart();
                _fsp--;

                match(input,12,FOLLOW_12_in_duration);
                hadOne = true;
                break;
        }

        int alt18=2;
        int LA18_0 = input.LA(1);

        // Here a NUMBER followed by 'M' is months; minutes only appear after 'T', inside
        // durationTime.
        if ( (LA18_0==4) ) {
            int LA18_1 = input.LA(2);

            if ( (LA18_1==13) ) {
                alt18=1;
            }
        }
        switch (alt18) {
            case 1 :
                pushFollow(FOLLOW_monthPart_in_duration);
                monthPart();
                _fsp--;

                match(input,13,FOLLOW_13_in_duration);
                hadOne = true;
                break;
        }

        int alt19=2;
        int LA19_0 = input.LA(1);

        // Any remaining NUMBER is taken as days and must be followed by 'D'. So out-of-order input
        // such as P1M1Y fails: 1 is read as days and 'Y' mismatches 'D'.
        if ( (LA19_0==4) ) {
            alt19=1;
        }
        switch (alt19) {
            case 1 :
                pushFollow(FOLLOW_dayPart_in_duration);
                dayPart();
                _fsp--;

                match(input,14,FOLLOW_14_in_duration);
                hadOne = true;
                break;
        }

        int alt20=2;
        int LA20_0 = input.LA(1);

        if ( (LA20_0==6) ) {
            alt20=1;
        }
        switch (alt20) {
            case 1 :
                pushFollow(FOLLOW_durationTime_in_duration);
                durationTime();
                _fsp--;

                hadOne = true;
                break;
        }

        // EOF is matched before the emptiness check, so trailing text fails as a token mismatch. A
        // bare "P" or "-P" matches EOF and then reaches the error below.
        match(input,-1,FOLLOW_EOF_in_duration);
        if ( !hadOne )
            error("any duration must contain at least one element");
    }

    /**
     * Like duration but limited to [-]P[nY][nM]. After the year branch a NUMBER needs no
     * second-token check, because only months can follow, and it must end in 'M'; P3D fails when
     * 'D' is not 'M'.
     */
    public final void yearMonthDuration() throws RecognitionException {
        boolean hadOne = false;

        int alt21=2;
        int LA21_0 = input.LA(1);

        if ( (LA21_0==5) ) {
            alt21=1;
        }
        switch (alt21) {
            case 1 :
                match(input,5,FOLLOW_5_in_yearMonthDuration);
                negative = true;
                break;
        }

        match(input,11,FOLLOW_11_in_yearMonthDuration);

        int alt22=2;
        int LA22_0 = input.LA(1);

        if ( (LA22_0==4) ) {
            int LA22_1 = input.LA(2);

            if ( (LA22_1==12) ) {
                alt22=1;
            }
        }
        switch (alt22) {
            case 1 :
                pushFollow(FOLLOW_yearPart_in_yearMonthDuration);
                yearPart();
                _fsp--;

                match(input,12,FOLLOW_12_in_yearMonthDuration);
                hadOne = true;
                break;
        }

        int alt23=2;
        int LA23_0 = input.LA(1);

        if ( (LA23_0==4) ) {
            alt23=1;
        }
        switch (alt23) {
            case 1 :
                pushFollow(FOLLOW_monthPart_in_yearMonthDuration);
                monthPart();
                _fsp--;

                match(input,13,FOLLOW_13_in_yearMonthDuration);
                hadOne = true;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_yearMonthDuration);
        if ( !hadOne )
            error("any duration must contain at least one element");
    }

    /**
     * [-]P[nD][T...]: days and time only. A NUMBER here is always read as days, so a year or month
     * component fails when its letter does not match 'D'.
     */
    public final void dayTimeDuration() throws RecognitionException {
        boolean hadOne = false;

        int alt24=2;
        int LA24_0 = input.LA(1);

        if ( (LA24_0==5) ) {
            alt24=1;
        }
        switch (alt24) {
            case 1 :
                match(input,5,FOLLOW_5_in_dayTimeDuration);
                negative = true;
                break;
        }

        match(input,11,FOLLOW_11_in_dayTimeDuration);

        int alt25=2;
        int LA25_0 = input.LA(1);

        if ( (LA25_0==4) ) {
            alt25=1;
        }
        switch (alt25) {
            case 1 :
                pushFollow(FOLLOW_dayPart_in_dayTimeDuration);
                dayPart();
                _fsp--;

                match(input,14,FOLLOW_14_in_dayTimeDuration);
                hadOne = true;
                break;
        }

        int alt26=2;
        int LA26_0 = input.LA(1);

        if ( (LA26_0==6) ) {
            alt26=1;
        }
        switch (alt26) {
            case 1 :
                pushFollow(FOLLOW_durationTime_in_dayTimeDuration);
                durationTime();
                _fsp--;

                hadOne = true;
                break;
        }

        match(input,-1,FOLLOW_EOF_in_dayTimeDuration);
        if ( !hadOne )
            error("any duration must contain at least one element");
    }

    /**
     * Parses 'T', then optional hours H, minutes M and seconds S in that order; seconds may carry
     * a fraction through secondPart. Its own hadOne check rejects a bare 'T', e.g. P1DT, even
     * though duration() then counts the time part as present.
     */
    public final void durationTime() throws RecognitionException {
        boolean hadOne = false;

        match(input,6,FOLLOW_6_in_durationTime);

        int alt27=2;
        int LA27_0 = input.LA(1);

        // 'H' after the NUMBER selects hours and 'M' selects minutes. Any other NUMBER is taken as
        // seconds and must be followed by 'S'.
        if ( (LA27_0==4) ) {
            int LA27_1 = input.LA(2);

            if ( (LA27_1==15) ) {
                alt27=1;
            }
        }
        switch (alt27) {
            case 1 :
                pushFollow(FOLLOW_hourPart_in_durationTime);
                hourPart();
                _fsp--;

                match(input,15,FOLLOW_15_in_durationTime);
                hadOne = true;
                break;
        }

        int alt28=2;
        int LA28_0 = input.LA(1);

        if ( (LA28_0==4) ) {
            int LA28_1 = input.LA(2);

            if ( (LA28_1==13) ) {
                alt28=1;
            }
        }
        switch (alt28) {
            case 1 :
                pushFollow(FOLLOW_minutePart_in_durationTime);
                minutePart();
                _fsp--;

                match(input,13,FOLLOW_13_in_durationTime);
                hadOne = true;
                break;
        }

        int alt29=2;
        int LA29_0 = input.LA(1);

        if ( (LA29_0==4) ) {
            alt29=1;
        }
        switch (alt29) {
            case 1 :
                pushFollow(FOLLOW_secondPart_in_durationTime);
                secondPart();
                _fsp--;

                match(input,16,FOLLOW_16_in_durationTime);
                hadOne = true;
                break;
        }

        if ( !hadOne )
            error("if T is specified in a duration, at least one time component is required");
    }


    /**
     * Follow sets for the pushFollow and match calls above, one per call site, each a bit set
     * indexed by the token types of tokenNames. mismatch() here ignores its follow argument, so
     * these sets never change which inputs are accepted.
     */
    public static final BitSet FOLLOW_5_in_dateTime = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_yearMonthDay_in_dateTime = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_dateTime = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_hourMinuteSecond_in_dateTime = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_dateTime = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_dateTime = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_in_date = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_yearMonthDay_in_date = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_date = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_date = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_yearPart_in_yearMonthDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_first_in_yearMonthDay = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_monthPart_in_yearMonthDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_second_in_yearMonthDay = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_dayPart_in_yearMonthDay = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_hourMinuteSecond_in_time = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_time = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_time = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_hourPart_in_hourMinuteSecond = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_7_first_in_hourMinuteSecond = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_minutePart_in_hourMinuteSecond = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_7_second_in_hourMinuteSecond = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_secondPart_in_hourMinuteSecond = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_first_in_gYearMonth = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_yearPart_in_gYearMonth = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_second_in_gYearMonth = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_monthPart_in_gYearMonth = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_gYearMonth = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_gYearMonth = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_in_gYear = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_yearPart_in_gYear = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_gYear = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_gYear = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_first_in_gMonthDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_second_in_gMonthDay = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_monthPart_in_gMonthDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_third_in_gMonthDay = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_dayPart_in_gMonthDay = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_gMonthDay = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_gMonthDay = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_first_in_gMonth = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_second_in_gMonth = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_monthPart_in_gMonth = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_gMonth = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_gMonth = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_first_in_gDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_second_in_gDay = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_5_third_in_gDay = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_dayPart_in_gDay = new BitSet(new long[]{0x0000000000000620L});
    public static final BitSet FOLLOW_timeZone_in_gDay = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_gDay = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUMBER_in_yearPart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_twoDigits_in_monthPart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_twoDigits_in_dayPart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_twoDigits_in_hourPart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_twoDigits_in_minutePart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_twoDigits_in_secondPart = new BitSet(new long[]{0x0000000000000102L});
    public static final BitSet FOLLOW_8_in_secondPart = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_NUMBER_in_secondPart = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_9_in_timeZone = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_in_timeZone = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_10_in_timeZone = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_twoDigits_first_in_timeZone = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_7_in_timeZone = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_twoDigits_second_in_timeZone = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUMBER_in_twoDigits = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Each name gives the token type or sub-rule and the calling rule; e.g. FOLLOW_11_in_duration
     * goes with the 'P' match in duration().
     */
    public static final BitSet FOLLOW_5_in_duration = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_duration = new BitSet(new long[]{0x0000000000000050L});
    public static final BitSet FOLLOW_yearPart_in_duration = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_duration = new BitSet(new long[]{0x0000000000000050L});
    public static final BitSet FOLLOW_monthPart_in_duration = new BitSet(new long[]{0x0000000000002000L});
    public static final BitSet FOLLOW_13_in_duration = new BitSet(new long[]{0x0000000000000050L});
    public static final BitSet FOLLOW_dayPart_in_duration = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_14_in_duration = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_durationTime_in_duration = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_duration = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_in_yearMonthDuration = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_yearMonthDuration = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_yearPart_in_yearMonthDuration = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_yearMonthDuration = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_monthPart_in_yearMonthDuration = new BitSet(new long[]{0x0000000000002000L});
    public static final BitSet FOLLOW_13_in_yearMonthDuration = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_yearMonthDuration = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_5_in_dayTimeDuration = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_dayTimeDuration = new BitSet(new long[]{0x0000000000000050L});
    public static final BitSet FOLLOW_dayPart_in_dayTimeDuration = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_14_in_dayTimeDuration = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_durationTime_in_dayTimeDuration = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_dayTimeDuration = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_durationTime = new BitSet(new long[]{0x0000000000000012L});
    public static final BitSet FOLLOW_hourPart_in_durationTime = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_15_in_durationTime = new BitSet(new long[]{0x0000000000000012L});
    public static final BitSet FOLLOW_minutePart_in_durationTime = new BitSet(new long[]{0x0000000000002000L});
    public static final BitSet FOLLOW_13_in_durationTime = new BitSet(new long[]{0x0000000000000012L});
    public static final BitSet FOLLOW_secondPart_in_durationTime = new BitSet(new long[]{0x0000000000010000L});
    public static final BitSet FOLLOW_16_in_durationTime = new BitSet(new long[]{0x0000000000000002L});
    
    
}
