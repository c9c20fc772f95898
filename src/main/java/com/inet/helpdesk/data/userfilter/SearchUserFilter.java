package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserReadOnly;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;

import java.text.Normalizer;

/**
 * Filtered users for searching and returns the relevance of a user.
 */
public class SearchUserFilter implements UserFilter
{

    private String[] searchString;

    private boolean trailingSpaces;

    private final Field[] fieldsToCheck;

    private String bestMatch;

    private boolean useUserNameFallback = true;

    /**
     * Create the SearchUserFilter from the value of the filter and a definition of the Fields that should be check.
     *
     * @param searchString value of the filter that was typed.
     * @param fieldsToCheck which Field should be used to get the string to search..
     */
    public SearchUserFilter( String searchString, Field... fieldsToCheck )
    {
        this.fieldsToCheck = fieldsToCheck;
        // The query is normalized the same way as field values in addScore, so accents and case do
        // not affect matching.
        searchString = removeNonASCII( searchString );
        // Splits into words. A query with leading whitespace yields an empty first word, and
        // indexOf finds that at index 0 of every field.
        this.searchString = searchString.split( "\\s+" );
        // A trailing space marks the last word as finished, so it is scored as a whole word
        // instead of as a prefix still being typed.
        trailingSpaces = searchString.endsWith( " " );
        for( Field f : fieldsToCheck )
        {
            // When the username is already searched explicitly, it is not appended again as a
            // fallback.
            if( f == Field.USERDATA_USERNAME )
            {
                useUserNameFallback = false;
                break;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        UserReadOnly user = UserModelConverter.convertUserAccount( userAccount );
        // Reset for each user, so getBestMatch reflects only the most recently scored account.
        // This makes the instance stateful and unsuitable for concurrent scoring.
        bestMatch = null;
        int score = 0;
        // When the display name is just the username, the username field is searched as well,
        // appended as the last field.
        boolean fallbackActive =
            useUserNameFallback && user.getDisplayName().equals( user.getUserName() );
        Field[] localFieldsToCheck = this.fieldsToCheck;
        if( fallbackActive )
        {
            localFieldsToCheck = new Field[fieldsToCheck.length + 1];
            System.arraycopy( this.fieldsToCheck, 0, localFieldsToCheck, 0, this.fieldsToCheck.length );
            localFieldsToCheck[localFieldsToCheck.length - 1] = Field.USERDATA_USERNAME;
        }
        int[] scoreByField = new int[localFieldsToCheck.length];

        for( int i = 0; i < searchString.length; i++ )
        {
            String word = searchString[i];
            // Every word except the last counts as complete; the last counts only when a trailing
            // space follows it.
            boolean completeMatch = trailingSpaces || i < searchString.length - 1;
            int subScore = 0;
            for( int j = 0; j < localFieldsToCheck.length; j++ )
            {
                @SuppressWarnings("unchecked")
                Object data = user.getValue( localFieldsToCheck[j], localFieldsToCheck[j].getClassType() );
                int fieldScore = 0;

                if( data instanceof String )
                {
                    fieldScore = addScore( (String)data, word, completeMatch );
                }
                else if( data instanceof String[] )
                {
                    for( String part : (String[])data )
                    {
                        // For multi-valued fields, the best-scoring element counts.
                        fieldScore = Math.max( addScore( part, word, completeMatch ), fieldScore );
                    }
                }
                else if( data instanceof Integer )
                {
                    try
                    {
                        // Numeric fields only match an exact integer word, which scores 3; a
                        // non-numeric word scores 0.
                        if( (Integer)data == Integer.parseInt( word ) )
                        {
                            fieldScore = 3;
                        }
                    }
                    catch( NumberFormatException e )
                    {
                        // ignore
                    }
                }
                // A word's contribution is its best score in any field, so a word matching several
                // fields does not count twice. scoreByField still sums every word per field to
                // choose the best match.
                subScore = Math.max( subScore, fieldScore );
                scoreByField[j] += fieldScore;
            }
            // Each word must hit some field, otherwise the user is excluded. Example: "ann smi"
            // with "smi" found nowhere gives 0, not 3.
            if( subScore == 0 )
            {
                // every word has to match at least one field
                return 0;
            }
            else
            {
                score += subScore;
            }
        }

        int maxScore = -1;
        Field maxScoreField = null;
        // first and last name are excluded from the best match, the first field with the highest score wins
        for( int i = 0; i < localFieldsToCheck.length; i++ )
        {
            // The strict > means that on a tie the earlier field in the list wins. Null-valued
            // fields are never chosen.
            if( scoreByField[i] > maxScore &&
                localFieldsToCheck[i] != Field.USERDATA_FIRSTNAME &&
                localFieldsToCheck[i] != Field.USERDATA_LASTNAME &&
                ( !fallbackActive || localFieldsToCheck[i] != Field.USERDATA_USERNAME ) )
            {
                @SuppressWarnings("unchecked")
                Object data = user.getValue( localFieldsToCheck[i], localFieldsToCheck[i].getClassType() );
                if( data != null )
                {
                    maxScore = scoreByField[i];
                    maxScoreField = localFieldsToCheck[i];
                }
            }
        }

        // bestMatch is used for the secondary field.
        if( maxScoreField != null )
        {
            @SuppressWarnings("unchecked")
            Object data = user.getValue( maxScoreField, maxScoreField.getClassType() );
            bestMatch = UserDataConnectorImpl.getFieldValueAsString( data );
        }

        return score;
    }

    /**
     * Returns the best matching value of the last scored user.
     *
     * @return null or a maximum of one field that match and was not the first or lastname
     **/
    public String getBestMatch()
    {
        return bestMatch;
    }

    private int addScore( String fieldToCheck, String word, boolean completeMatch )
    {
        if( fieldToCheck == null )
        {
            return 0;
        }
        fieldToCheck = removeNonASCII( fieldToCheck );
        // A value shorter than the word cannot contain it, so this short-circuits the search.
        if( fieldToCheck.length() < word.length() )
        {
            return 0;
        }
        int index = fieldToCheck.indexOf( word );
        if( index < 0 )
        {
            return 0;
        }
        if( index == 0 )
        {
            if( completeMatch )
            {
                if( word.length() == fieldToCheck.length() )
                {
                    return 3;
                }
                // e-mail:
                index = fieldToCheck.indexOf( '@' );
                // A completed word that equals the whole local part of an e-mail address counts as
                // an exact match.
                if( index == word.length() )
                {
                    return 3;
                }
            }
            return 2;
        }
        return 1;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks; dropping every char of
     * 128 or above keeps the base letter. Example: "é" becomes "e". Characters with no ASCII base,
     * such as CJK text, vanish completely.
     */
    private String removeNonASCII( String word )
    {
        // Decompose accented characters and drop all non-ASCII parts like the diacritics
        word = Normalizer.normalize( word, Normalizer.Form.NFD );
        word = word.toUpperCase().toLowerCase(); // this way we can match the capital "ß" as well
        StringBuilder b = new StringBuilder( word.length() );
        for( int i = 0; i < word.length(); i++ )
        {
            char c = word.charAt( i );
            if( c < 128 )
            {
                b.append( c );
            }
        }
        return b.toString();
    }

}
