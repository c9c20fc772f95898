// Stand-in for the platform's com.inet.search.command.PhraseSearchExpression, written from its callers in this tree.
package com.inet.search.command;

import java.util.List;
import java.util.Objects;

/**
 * A quoted phrase: all its tokens must occur and the phrase must be contained in the value of one tag (or of any
 * text tag if there is no left operand).
 */
public class PhraseSearchExpression implements SearchExpression {

    private final String leftOperand;

    private final String phrase;

    private final List<String> tokens;

    /**
     * @param leftOperand the key of the tag, null for all text tags
     * @param phrase the phrase, lower case with single blanks
     * @param tokens the tokens of the phrase
     */
    public PhraseSearchExpression( String leftOperand, String phrase, List<String> tokens ) {
        this.leftOperand = leftOperand;
        this.phrase = phrase;
        this.tokens = tokens;
    }

    /**
     * @return the key of the tag, null for all text tags
     */
    public String getLeftOperand() {
        return leftOperand;
    }

    /**
     * @return the phrase
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return the tokens of the phrase
     */
    public List<String> getTokens() {
        return tokens;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof PhraseSearchExpression) ) {
            return false;
        }
        PhraseSearchExpression other = (PhraseSearchExpression)obj;
        return Objects.equals( leftOperand, other.leftOperand ) && Objects.equals( phrase, other.phrase );
    }

    @Override
    public int hashCode() {
        return Objects.hash( leftOperand, phrase );
    }

    @Override
    public Type getType() {
        return Type.Phrase;
    }
}
