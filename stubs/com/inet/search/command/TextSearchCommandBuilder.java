// Stand-in for the platform's com.inet.search.command.TextSearchCommandBuilder, written from its callers in this tree.
package com.inet.search.command;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Parses the text a user types into a {@link SearchCommand}. Parts are separated by blanks:
 * <ul>
 * <li>a free word: found as the start of a word in every text tag (and through the joins);</li>
 * <li>"a quoted phrase": found as the phrase in a text tag;</li>
 * <li>tag:value or tag:"phrase": the tag is named by its display name or key, or is a registered token matcher. The
 * value may start with &gt;, &gt;=, &lt;, &lt;=, = or ! and may be a range from..to. Text tags match words that start
 * with the value, other tags the whole value (map tags also by display name), date tags the whole day given in the
 * locale's short date form (generic: yyyy-MM-dd) or a period back from now: a number of days, weeks or months (14d,
 * 2w, 1m), without a comparison since then; the index reads the period when it searches.</li>
 * </ul>
 */
public class TextSearchCommandBuilder {

    private static final String GENERIC_DATE = "yyyy-MM-dd";

    private final IndexSearchEngine<?> engine;

    private final String text;

    /**
     * @param engine the engine whose tags and token matchers can be named
     * @param text the typed text
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text ) {
        this.engine = engine;
        this.text = text == null ? "" : text;
    }

    /**
     * Parses with the locale of the current request.
     * @return the command
     */
    public SearchCommand build() {
        return build( ClientLocale.getThreadLocale() );
    }

    /**
     * Parses with the given locale (for dates).
     * @param locale the locale
     * @return the command
     */
    public SearchCommand build( Locale locale ) {
        return parse( locale, false );
    }

    /**
     * Parses in the generic form that {@link AndSearchExpression#toPhrase(StringBuilder, IndexSearchEngine, boolean)}
     * writes with generic = true.
     * @return the command
     */
    public SearchCommand buildWithGenericLocale() {
        return parse( Locale.ROOT, true );
    }

    private SearchCommand parse( Locale locale, boolean generic ) {
        SearchCommand command = new SearchCommand( locale );
        AndSearchExpression and = command.getSearchExpression();
        for( String part : split( text ) ) {
            SearchExpression expr = parsePart( part, locale, generic );
            if( expr != null ) {
                and.add( expr );
            }
        }
        return command;
    }

    /**
     * Cuts the text at blanks outside of quotes.
     */
    private static List<String> split( String text ) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '"' ) {
                quoted = !quoted;
                part.append( c );
            } else if( Character.isWhitespace( c ) && !quoted ) {
                if( part.length() > 0 ) {
                    parts.add( part.toString() );
                    part.setLength( 0 );
                }
            } else {
                part.append( c );
            }
        }
        if( part.length() > 0 ) {
            parts.add( part.toString() );
        }
        return parts;
    }

    private SearchExpression parsePart( String part, Locale locale, boolean generic ) {
        int colon = part.indexOf( ':' );
        int quote = part.indexOf( '"' );
        if( colon > 0 && (quote < 0 || quote > colon) ) {
            String name = part.substring( 0, colon );
            String value = part.substring( colon + 1 );
            SearchTag tag = engine.findTagByName( name );
            if( tag != null ) {
                return tagExpression( tag, value, locale, generic );
            }
            for( TokenMatcher matcher : engine.getTokenMatchers() ) {
                if( name.equalsIgnoreCase( matcher.getTag() ) || name.equalsIgnoreCase( matcher.getDisplayName() ) ) {
                    return new SearchCondition( matcher.getTag(), SearchTermOperator.Equals, unquote( value ) );
                }
            }
        }
        if( part.startsWith( "\"" ) ) {
            return phrase( null, part );
        }
        if( "*".equals( part ) ) {
            return null;
        }
        return new SearchCondition( null, SearchTermOperator.StartsWith, part.toLowerCase( Locale.ROOT ) );
    }

    private static String unquote( String value ) {
        if( value.length() >= 2 && value.startsWith( "\"" ) && value.endsWith( "\"" ) ) {
            return value.substring( 1, value.length() - 1 );
        }
        return value.replace( "\"", "" );
    }

    private static PhraseSearchExpression phrase( String tag, String quoted ) {
        List<String> tokens = new ArrayList<>();
        for( String token : TextSearchTokenizer.split( unquote( quoted ).toLowerCase( Locale.ROOT ) ) ) {
            tokens.add( token );
        }
        return new PhraseSearchExpression( tag, String.join( " ", tokens ), tokens );
    }

    private SearchExpression tagExpression( SearchTag tag, String value, Locale locale, boolean generic ) {
        String key = tag.getTag();
        if( value.startsWith( "\"" ) && tag.getDataType() == SearchDataType.String ) {
            return phrase( key, value );
        }
        value = unquote( value );
        SearchTermOperator op = null;
        String[] prefixes = { ">=", "<=", ">", "<", "=", "!" };
        SearchTermOperator[] ops = { SearchTermOperator.GE, SearchTermOperator.LE, SearchTermOperator.GT, SearchTermOperator.LT, SearchTermOperator.Equals,
                        SearchTermOperator.Unequals };
        for( int i = 0; i < prefixes.length; i++ ) {
            if( value.startsWith( prefixes[i] ) ) {
                op = ops[i];
                value = value.substring( prefixes[i].length() );
                break;
            }
        }
        SearchExpression expr;
        int range = value.indexOf( ".." );
        if( op == null && range > 0 ) {
            Object from = typed( tag, value.substring( 0, range ), locale, generic, false );
            Object to = typed( tag, value.substring( range + 2 ), locale, generic, true );
            expr = new SearchCondition( key, SearchTermOperator.BETWEEN, new Object[] { from, to } );
        } else if( tag.getDataType() == SearchDataType.Date ) {
            Long start = parseDate( value, locale, generic, false );
            Long end = parseDate( value, locale, generic, true );
            if( start == null ) {
                boolean period = value.matches( "\\d+[dwm]" );
                expr = new SearchCondition( key, op == null ? (period ? SearchTermOperator.GE : SearchTermOperator.Equals) : op, value );
            } else if( op == null || op == SearchTermOperator.Equals ) {
                expr = new SearchCondition( key, SearchTermOperator.BETWEEN, new Long[] { start, end } );
            } else if( op == SearchTermOperator.Unequals ) {
                expr = new SearchCondition( key, SearchTermOperator.NOT_BETWEEN, new Long[] { start, end } );
            } else {
                boolean lowEnd = op == SearchTermOperator.GE || op == SearchTermOperator.LT;
                expr = new SearchCondition( key, op, lowEnd ? start : end );
            }
        } else {
            if( op == null ) {
                op = tag.getTokenizer() != null && tag.getDataType() == SearchDataType.String ? SearchTermOperator.StartsWith : SearchTermOperator.Equals;
            }
            expr = new SearchCondition( key, op, typed( tag, value, locale, generic, false ) );
        }
        for( TokenMatcher matcher : engine.getTokenMatchers() ) {
            if( matcher instanceof JoinTokenMatcher && key.equals( matcher.getTag() ) && !value.isEmpty() ) {
                OrSearchExpression or = new OrSearchExpression();
                or.add( expr );
                or.add( ((JoinTokenMatcher)matcher).createSearchExpression( SearchTermOperator.StartsWith, value ) );
                return or;
            }
        }
        return expr;
    }

    private static Object typed( SearchTag tag, String value, Locale locale, boolean generic, boolean endOfDay ) {
        if( tag.getDataType() == SearchDataType.Date ) {
            Long time = parseDate( value, locale, generic, endOfDay );
            return time != null ? time : value;
        }
        if( tag.getDataType() == SearchDataType.Integer || tag.getDataType() == SearchDataType.IntegerMap ) {
            try {
                return Integer.valueOf( value.trim() );
            } catch( NumberFormatException e ) {
                return value;
            }
        }
        return value;
    }

    private static DateFormat dateFormat( Locale locale, boolean generic ) {
        DateFormat format = generic || locale == null ? new SimpleDateFormat( GENERIC_DATE, Locale.ROOT ) : DateFormat.getDateInstance( DateFormat.SHORT, locale );
        format.setLenient( false );
        return format;
    }

    private static Long parseDate( String value, Locale locale, boolean generic, boolean endOfDay ) {
        try {
            Date date = dateFormat( locale, generic ).parse( value.trim() );
            Calendar cal = Calendar.getInstance();
            cal.setTime( date );
            if( endOfDay ) {
                cal.add( Calendar.DAY_OF_MONTH, 1 );
                cal.add( Calendar.MILLISECOND, -1 );
            }
            return Long.valueOf( cal.getTimeInMillis() );
        } catch( ParseException e ) {
            return null;
        }
    }

    /**
     * Writes the text for the expressions; see {@link AndSearchExpression#toPhrase(StringBuilder, IndexSearchEngine, boolean)}.
     */
    static void appendPhrase( StringBuilder builder, AndSearchExpression and, IndexSearchEngine<?> engine, boolean generic ) {
        Locale locale = generic ? Locale.ROOT : ClientLocale.getThreadLocale();
        for( SearchExpression expr : and ) {
            String part = phraseOf( expr, engine, generic, locale );
            if( part == null || part.isEmpty() ) {
                continue;
            }
            if( builder.length() > 0 ) {
                builder.append( ' ' );
            }
            builder.append( part );
        }
    }

    private static String phraseOf( SearchExpression expr, IndexSearchEngine<?> engine, boolean generic, Locale locale ) {
        if( expr instanceof OrSearchExpression && !((OrSearchExpression)expr).isEmpty() ) {
            // a typed tag:value with a join: the first alternative is what was typed
            return phraseOf( ((OrSearchExpression)expr).get( 0 ), engine, generic, locale );
        }
        if( expr instanceof PhraseSearchExpression ) {
            PhraseSearchExpression phrase = (PhraseSearchExpression)expr;
            String quoted = '"' + phrase.getPhrase() + '"';
            return phrase.getLeftOperand() == null ? quoted : tagName( phrase.getLeftOperand(), engine, generic ) + ":" + quoted;
        }
        if( !(expr instanceof SearchCondition) || expr instanceof JoinSearchCondition ) {
            return null;
        }
        SearchCondition condition = (SearchCondition)expr;
        Object value = condition.getRightOperand();
        if( condition.getLeftOperand() == null ) {
            return value == null ? null : value.toString();
        }
        SearchTag tag = engine.getTag( condition.getLeftOperand() );
        String name = tagName( condition.getLeftOperand(), engine, generic );
        boolean date = tag != null && tag.getDataType() == SearchDataType.Date;
        String prefix;
        switch( condition.getOperator() ) {
            case GE:
                prefix = ">=";
                break;
            case LE:
                prefix = "<=";
                break;
            case GT:
                prefix = ">";
                break;
            case LT:
                prefix = "<";
                break;
            case Unequals:
            case NOT_BETWEEN:
                prefix = "!";
                break;
            case Equals:
                prefix = tag != null && tag.getTokenizer() != null && tag.getDataType() == SearchDataType.String ? "=" : "";
                break;
            default:
                prefix = "";
        }
        String text;
        if( value instanceof Object[] && ((Object[])value).length == 2 ) {
            Object[] bounds = (Object[])value;
            String from = valueText( bounds[0], date, generic, locale );
            String to = valueText( bounds[1], date, generic, locale );
            text = date && from.equals( to ) ? from : from + ".." + to;
        } else {
            text = valueText( value, date, generic, locale );
        }
        if( text.indexOf( ' ' ) >= 0 ) {
            text = '"' + text + '"';
        }
        return name + ":" + prefix + text;
    }

    private static String tagName( String key, IndexSearchEngine<?> engine, boolean generic ) {
        SearchTag tag = engine.getTag( key );
        if( generic || tag == null ) {
            return key;
        }
        String display = tag.getDisplayName();
        if( display == null || display.isEmpty() || display.indexOf( ' ' ) >= 0 || display.indexOf( ':' ) >= 0 ) {
            return key;
        }
        return display;
    }

    private static String valueText( Object value, boolean date, boolean generic, Locale locale ) {
        if( value == null ) {
            return "";
        }
        if( date && value instanceof Number ) {
            return dateFormat( locale, generic ).format( new Date( ((Number)value).longValue() ) );
        }
        return value.toString();
    }
}
