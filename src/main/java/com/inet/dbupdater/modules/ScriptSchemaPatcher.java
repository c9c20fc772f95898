/*
 * Rewrites names of schema elements inside script text to their source names. The first patched
 * database node that belongs to the target DBMS, or names none, fills a case-folded search trie
 * from its schema children. Later condition, sql, data, view and trigger nodes have their content
 * split into SQL tokens; each token is looked up in the trie and replaced if its element type is
 * allowed in that node's context, and then $type:name$ tags are resolved the same way. The trie
 * and the shortest key length are shared by all patchNode calls, so the database node must be
 * patched before the nodes whose content refers to it; clean empties both.
 */
package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeWithContent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Segment;

/**
 * Search in the content of condition, sql, data, view and trigger nodes for the names of
 * schema elements and replace them with their source names.
 * <p>
 * Names can also be tagged in the form "$type:name$" where the type is optional.
 * </p>
 */
public class ScriptSchemaPatcher implements IPatcherModul
{

    private final static Logger         logger          = LogManager.getLogger( "DB Updater" );

    /**
     * Root of the search trie; a letter of 0 in the root means no keyword is stored yet, which
     * patchNode checks before filling it.
     */
    private SearchNode                  tree            = new SearchNode();

    /**
     * Length of the shortest keyword added; tokens shorter than this skip the trie walk.
     * Integer.MAX_VALUE while the trie is empty, so then nothing matches.
     */
    private int                         shortestKey     = Integer.MAX_VALUE;

    /**
     * Maps a content node type to the element types whose names may be replaced inside it; a type
     * with no entry here allows every element type.
     */
    private static final HashMap<NodeFactory.TAG, Set<NodeFactory.TAG>> ALLOWED_CONTEXTS = new HashMap<NodeFactory.TAG, Set<NodeFactory.TAG>>();
    static {
        addContext( NodeFactory.TAG.view, NodeFactory.TAG.table );
        addContext( NodeFactory.TAG.function, NodeFactory.TAG.table );
        addContext( NodeFactory.TAG.procedure, NodeFactory.TAG.table );
        addContext( NodeFactory.TAG.trigger, NodeFactory.TAG.table );
        // In condition content, names of tables, views and triggers are replaced, and through
        // isInContext also names whose element type is condition itself.
        addContext( NodeFactory.TAG.condition, NodeFactory.TAG.table, NodeFactory.TAG.view, NodeFactory.TAG.trigger );
    }

    private static void addContext( NodeFactory.TAG context, NodeFactory.TAG... allowed )
    {
        HashSet<NodeFactory.TAG> set = new HashSet<NodeFactory.TAG>();
        for( NodeFactory.TAG tag : allowed ) {
            set.add( tag );
        }
        ALLOWED_CONTEXTS.put( context, set );
    }

    /**
     * True when either tag is null, when both are equal, or when the context has no entry in
     * ALLOWED_CONTEXTS. E.g. a procedure name inside view content gives false, a table name there
     * gives true, and any name in table context gives true.
     */
    private static boolean isInContext( NodeFactory.TAG tag, NodeFactory.TAG context )
    {
        if( tag == null || context == null || tag == context ) {
            return true;
        }
        Set<NodeFactory.TAG> set = ALLOWED_CONTEXTS.get( context );
        if( set == null ) {
            return true;
        }
        return set.contains( tag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node patchNode( Node node, IDatabaseInfos dbReference )
    {
        NodeFactory.TAG nodeTag = node.getName();
        // The trie is filled only while it is empty, so after the first matching database node any
        // further database node is ignored until clean resets it.
        if( nodeTag == NodeFactory.TAG.database && tree.letter == 0 ) {
            String name = node.getParameter( IDatabaseInfos.DATABASE_PARAM.productname.name() );
            int type = dbReference.getTypeID();
            // A database without a product name counts as generic; otherwise its product name must
            // map to the same type id as the target DBMS.
            if( name == null || name.length() <= 0 || DatabaseInfoFactory.getDatabaseType( name ) == type ) {
                for( Node child : node.getAllChildren() ) {
                    if( child instanceof ISchemaNode ) {
                        ISchemaNode sNode = (ISchemaNode)child;
                        // Keyed by the element's name for this DBMS and mapped to its source name;
                        // a later child with the same key overwrites the earlier mapping.
                        addKeyWord( sNode.getName( dbReference ), sNode.getSourceName( dbReference ), child.getName() );
                    }
                }
            }
        }
        // The trigger's table parameter is scanned like trigger content, so a table name in it is
        // replaced by its source name.
        if( nodeTag == NodeFactory.TAG.trigger ) {
            String refTable = node.getParameter( IDatabaseInfos.TRIGGER_PARAM.table.name() );
            if( refTable != null && refTable.length() > 0 ) {
                String newTable = findUntaggedNames( refTable, NodeFactory.TAG.trigger );
                node.readParameter( IDatabaseInfos.TRIGGER_PARAM.table.name(), newTable );
            }
        }
        // The casts below need every node of these five types to be a NodeWithContent. Untagged
        // names are replaced first and tags second, so text produced by a tag is never scanned
        // again for names.
        if( nodeTag == NodeFactory.TAG.condition || nodeTag == NodeFactory.TAG.sql || nodeTag == NodeFactory.TAG.data || nodeTag == NodeFactory.TAG.view
                        || nodeTag == NodeFactory.TAG.trigger ) {
            String content = node.getContent();
            content = findUntaggedNames( content, nodeTag );
            content = replaceTags( content );
            ( (NodeWithContent)node ).clearContent();
            ( (NodeWithContent)node ).readString( content );
        }
        return node;
    }

    /**
     * Rebuilds the text by copying the gaps between replaced tokens; returns the very same string
     * when no token was replaced.
     */
    private String findUntaggedNames( String content, NodeFactory.TAG context )
    {
        Segment segment = new Segment( content.toCharArray(), 0, content.length() );
        // A new iterator per call, so its wasBreak state starts false for each text.
        BreakIterator iterator = new SQLIterator();
        iterator.setText( segment );
        StringBuilder builder = new StringBuilder();
        int start = iterator.first();
        int end;
        int lastEnd = 0;
        // Each pass handles the token [start, end), which is either a run of break characters or a
        // run of other characters.
        while( ( end = iterator.next() ) != BreakIterator.DONE ) {
            String replace = getReplacement( segment.array, start, end, context );
            if( replace != null ) {
                boolean doReplace = true;
                // Checks whether the text ending at this token already reads as the replacement:
                // with "tbl" mapped to "dbo.tbl", the text "dbo.tbl" yields tokens "dbo", "." and
                // "tbl", and the text up to the end of "tbl" already equals "dbo.tbl", so it stays
                // instead of becoming "dbo.dbo.tbl". This compare is case-sensitive, unlike the
                // trie lookup.
                int replaceStart = end - replace.length();
                if( replaceStart >= 0 ) {
                    boolean equal = true;
                    for( int i = replaceStart; i < end; i++ ) {
                        if( segment.array[i] != replace.charAt( i - replaceStart ) ) {
                            equal = false;
                            break;
                        }
                    }
                    doReplace = !equal; // the text already ends with the replacement
                }
                if( doReplace ) {
                    builder.append( content.substring( lastEnd, start ) );
                    builder.append( replace );
                    lastEnd = end;
                }
            }
            start = end;
        }
        // lastEnd stays 0 only when nothing was replaced, since every replaced token ends after
        // position 0; otherwise the tail after the last replacement is appended.
        if( lastEnd == 0 ) {
            return content;
        } else if( lastEnd < content.length() ) {
            builder.append( content.substring( lastEnd ) );
        }
        return builder.toString();
    }

    /**
     * Looks up content[start, end) in the trie, case-folded, and returns the source name only when
     * the whole token is a stored keyword whose element type fits the context; a token that is
     * only a prefix of a keyword ends on a node whose replace is null, so null comes back.
     */
    private String getReplacement( char[] content, int start, int end, NodeFactory.TAG context )
    {
        // skip short things
        if( end - start < shortestKey ) {
            return null;
        }
        // walk through the search tree
        SearchNode node = tree;
        for( int index = start; index < end; ) {
            // OR-ing 0x20 turns ASCII A-Z into a-z and leaves a-z and digits as they are;
            // addKeyWord folds keywords the same way, so both sides compare alike.
            char c = (char)( content[index++] | 0x20 ); // normalize it to lower case.
            // Scans the siblings on the current level for the letter; running out of siblings
            // means no keyword has this prefix.
            for( ; c != node.letter; node = node.nextEntry ) {
                if( node.nextEntry == null ) {
                    return null;
                }
            }
            // Descends only while characters remain, so after the loop node holds the last matched
            // letter, e.g. token "tbl" ends on the node for 'l'.
            if( index < end ) {
                if( node.nextLetter != null ) {
                    node = node.nextLetter;
                } else {

                    return null;
                }
            }
        }
        if( !isInContext( node.type, context ) ) {
            return null;
        }
        // return the replacement for the key
        return node.replace;
    }

    /**
     * Replaces each $type:name$ tag by the source name of name, or by the bare name when none is
     * found; the dollar signs and type are dropped either way. Null or empty content gives an
     * empty string.
     */
    private String replaceTags( String content )
    {
        StringBuilder builder = new StringBuilder();
        int lastEnd = 0;
        if( content != null && content.length() > 0 ) {

            // pattern for tags in the form $type:name$
            Pattern pattern = Pattern.compile( "\\$(\\w*):(\\w+)\\$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
            Matcher matcher = pattern.matcher( content );
            while( matcher.find() ) {
                int start = matcher.start();
                int end = matcher.end();
                builder.append( content.substring( lastEnd, start ) );
                String type = matcher.group( 1 );
                String label = matcher.group( 2 );
                boolean replaced = false;
                try {
                    NodeFactory.TAG typeTag = null;
                    // An empty type gives a null context, which matches an element of any type; a
                    // type that is no TAG constant makes valueOf throw, which is logged, and the
                    // bare label is kept. Since table has no entry in ALLOWED_CONTEXTS,
                    // $table:name$ also accepts elements of any type.
                    if( type.length() > 0 ) {
                        typeTag = NodeFactory.TAG.valueOf( type );
                    }
                    // The label goes through the shortestKey check too, so a label shorter than
                    // every keyword is kept as written.
                    String schemaName = getReplacement( label.toCharArray(), 0, label.length(), typeTag );
                    if( schemaName != null ) {
                        replaced = true;
                        builder.append( schemaName );
                    }
                } catch( Throwable e ) {
                    logger.error( e );
                }
                if( !replaced ) {
                    builder.append( label );
                }
                lastEnd = end;
            }
            // Copies the text after the last tag, or the whole content when no tag matched.
            builder.append( content.substring( lastEnd ) );
        }
        return builder.toString();
    }

    /**
     * @param keyword to find
     * @param replace the replacement context
     * @param type the type of the context
     */
    private void addKeyWord( final String keyword, final String replace, final NodeFactory.TAG type )
    {
        // store the length o f the shortest key to avoid disadvantagious scanings
        if( keyword.length() < shortestKey ) {
            // This runs before the null check, so keywords without a source name still lower
            // shortestKey.
            shortestKey = keyword.length();
        }
        if( replace == null ) {
            return;
        }
        char[] letters = keyword.toCharArray();
        // The first stored keyword gives the root its letter; the root heads the sibling list of
        // the top level.
        if( tree.letter == 0 ) {
            tree.letter = (char)( letters[0] | 0x20 );
        }
        SearchNode prev = null;
        SearchNode node = tree;
        // Tells whether a node created next is linked to prev as sibling (nextEntry) or as first
        // child (nextLetter); it starts true because the top level is a sibling list.
        boolean wasNextEntry = true;
        for( int i = 0; i < letters.length; i++ ) {
            char c = (char)( letters[i] | 0x20 ); // normalize it to lower case.
            while( node != null && node.letter != c ) {
                prev = node;
                node = node.nextEntry;
                wasNextEntry = true;
            }
            // No node on this level has the letter, so a new one is linked in; node becomes null
            // so each remaining letter is created as a chain of first children. E.g. adding "tbl"
            // to a trie holding "tab" reuses 't', adds 'b' as sibling of 'a' and 'l' as child of
            // 'b'.
            if( node == null ) {
                // create the search tree element
                node = new SearchNode();
                node.letter = c;
                if( wasNextEntry ) {
                    prev.nextEntry = node;
                } else {
                    prev.nextLetter = node;
                }
                wasNextEntry = false;
                prev = node;
                node = null;
            } else {
                // The letter exists already; the next letter is searched among its children.
                prev = node;
                node = node.nextLetter;
                wasNextEntry = false;
            }
        }
        // store the mapping and the type
        prev.replace = replace;
        // The node of the final letter carries the mapping; adding the same keyword again
        // overwrites replace and type.
        prev.type = type;
    }

    /**
     * Trie node in first-child, next-sibling form.
     */
    private static class SearchNode
    {
        /**
         * Source name returned for a keyword ending at this node; null when this node is only a
         * prefix of stored keywords.
         */
        private String     replace;

        /**
         * Case-folded character for this position; 0 in the root marks an empty trie.
         */
        private char       letter;

        /**
         * Element type of the keyword ending here, checked against the content context by
         * isInContext.
         */
        private NodeFactory.TAG type;

        /** the next letter in the searched pattern */
        private SearchNode nextLetter;

        /** the next letter on the same level in the searched pattern */
        private SearchNode nextEntry;
    }

    /**
     * Splits text into alternating runs of break characters and other characters;
     * findUntaggedNames uses only first and next.
     */
    private static class SQLIterator extends BreakIterator
    {
        private CharacterIterator it;

        /**
         * Whitespace, quotes, backquotes, dot, parentheses and comma separate names, so a
         * qualified or quoted name yields its parts as separate tokens.
         */
        private static final char[] BREAK_CHARS = new char[]{'\n', '\r', '\t', '.', '`', '"', '\'', ' ', '(', ')', ','};

        static {
            // binarySearch in isBreak needs the array sorted.
            Arrays.sort( BREAK_CHARS );
        }

        private boolean wasBreak = false;

        /**
         * Checks whether a boundary lies before the given character, that is whether it
         * switches between break characters and other characters.
         */
        private boolean isBreak( char c )
        {
            boolean isBreak = Arrays.binarySearch( BREAK_CHARS, c ) >= 0;
            // A boundary lies where the class of c differs from the class of the character checked
            // before it; since wasBreak is updated on every call, characters must be fed in order.
            boolean result = isBreak && !wasBreak || !isBreak && wasBreak;
            wasBreak = isBreak;
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int current()
        {
            return it.getIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int first()
        {
            it.setIndex( it.getBeginIndex() );
            return current();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int following( int offset )
        {
            it.setIndex( offset );
            return next();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CharacterIterator getText()
        {
            return it;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int last()
        {
            it.setIndex( it.getEndIndex() );
            return current();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int next()
        {
            // Advances to the first character that starts a new run and returns its index; e.g.
            // for "a b" successive calls after first give 1, 2, 3 and then DONE.
            int begin = it.getIndex();
            char c;
            while( ( c = it.next() ) != CharacterIterator.DONE && !isBreak( c ) ) {
            }
            // The end of the text is returned once as the end index of the last token; DONE
            // follows only when the iterator was already at the end.
            return c == CharacterIterator.DONE && begin >= it.getEndIndex() ? BreakIterator.DONE : it.getIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int next( int n )
        {
            // A negative n steps backwards with previous; the result is the index after the last
            // step.
            boolean forward = n >= 0;
            for( int i = 0; i < Math.abs( n ); i++ ) {
                if( forward ) {
                    next();
                } else {
                    previous();
                }
            }
            return current();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int previous()
        {
            char c;
            // Steps back until a character where the run class changes, or until the start of the
            // text.
            while( ( c = it.previous() ) != CharacterIterator.DONE && !isBreak( c ) ) {
            }

            return it.getIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setText( CharacterIterator newText )
        {
            // The text is kept by reference; findUntaggedNames passes a Segment over the content's
            // char array.
            it = newText;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean()
    {
        // Empties the trie and resets shortestKey, so the next run fills the trie again from the
        // next matching database node.
        tree = new SearchNode();
        shortestKey = Integer.MAX_VALUE;
    }

}
