/*
 * Bundles a search text with flags for where to search. of() first takes the six search-in flags
 * from its boolean arguments, then checks bits of searchIn: bits 1, 2 and 4 can also switch on
 * request, subject and rea step text, while bits 8 through 1024 set bunFeld1 to bunFeld7 and
 * spezFeld, which no other argument sets. A bit only turns a flag on, never off.
 */
package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

public class TextSearchParameters
{
    private String searchText;

    private boolean searchInRequest, searchInSubject, searchInReaStepText, searchInEmailAddress, searchInNachname,
        searchInTicketID;

    /**
     * Set only from searchIn bits 8 to 1024; all stay false when those bits are clear.
     */
    private boolean bunFeld1, bunFeld2, bunFeld3, bunFeld4, bunFeld5, bunFeld6, bunFeld7, spezFeld;

    private TextSearchParameters()
    {
    }

    /**
     * The searchInComment argument is stored as searchInReaStepText.
     */
    public static TextSearchParameters of( int searchIn, String searchText, boolean searchInRequest,
                                           boolean searchInSubject, boolean searchInComment,
                                           boolean searchInEmailAddress, boolean searchInNachname,
                                           boolean searchInTicketID )
    {
        TextSearchParameters searchParameters = new TextSearchParameters();
        searchParameters.searchText = searchText;
        searchParameters.searchInRequest = searchInRequest;
        searchParameters.searchInSubject = searchInSubject;
        searchParameters.searchInReaStepText = searchInComment;
        searchParameters.searchInEmailAddress = searchInEmailAddress;
        searchParameters.searchInNachname = searchInNachname;
        searchParameters.searchInTicketID = searchInTicketID;
        // E.g. searchIn 5 (1 + 4) sets request and rea step text true even when their arguments
        // are false, while subject keeps its argument.
        if( ( searchIn & 1 ) > 0 )
        {
            searchParameters.searchInRequest = true;
        }
        if( ( searchIn & 2 ) > 0 )
        {
            searchParameters.searchInSubject = true;
        }
        if( ( searchIn & 4 ) > 0 )
        {
            searchParameters.searchInReaStepText = true;
        }
        // E.g. searchIn 24 (8 + 16) sets bunFeld1 and bunFeld2 only.
        if( ( searchIn & 8 ) > 0 )
        {
            searchParameters.bunFeld1 = true;
        }
        if( ( searchIn & 16 ) > 0 )
        {
            searchParameters.bunFeld2 = true;
        }
        if( ( searchIn & 32 ) > 0 )
        {
            searchParameters.bunFeld3 = true;
        }
        if( ( searchIn & 64 ) > 0 )
        {
            searchParameters.bunFeld4 = true;
        }
        if( ( searchIn & 128 ) > 0 )
        {
            searchParameters.bunFeld5 = true;
        }
        if( ( searchIn & 256 ) > 0 )
        {
            searchParameters.bunFeld6 = true;
        }
        if( ( searchIn & 512 ) > 0 )
        {
            searchParameters.bunFeld7 = true;
        }
        // Bits above 1024 match no check and are ignored.
        if( ( searchIn & 1024 ) > 0 )
        {
            searchParameters.spezFeld = true;
        }
        return searchParameters;
    }

    /**
     * @return the searchText
     */
    public String getSearchText()
    {
        return searchText;
    }

    /**
     * @return the searchInRequest
     */
    public boolean isSearchInRequest()
    {
        return searchInRequest;
    }

    /**
     * @return the searchInSubject
     */
    public boolean isSearchInSubject()
    {
        return searchInSubject;
    }

    /**
     * @return the searchInReaStepText
     */
    public boolean isSearchInReaStepText()
    {
        return searchInReaStepText;
    }

    /**
     * @return the searchInEmailAddress
     */
    public boolean isSearchInEmailAddress()
    {
        return searchInEmailAddress;
    }

    /**
     * @return the searchInNachname
     */
    public boolean isSearchInNachname()
    {
        return searchInNachname;
    }

    /**
     * @return the searchInTicketID
     */
    public boolean isSearchInTicketID()
    {
        return searchInTicketID;
    }

    /**
     * @return the bunFeld1
     */
    public boolean isBunFeld1()
    {
        return bunFeld1;
    }

    /**
     * @return the bunFeld2
     */
    public boolean isBunFeld2()
    {
        return bunFeld2;
    }

    /**
     * @return the bunFeld3
     */
    public boolean isBunFeld3()
    {
        return bunFeld3;
    }

    /**
     * @return the bunFeld4
     */
    public boolean isBunFeld4()
    {
        return bunFeld4;
    }

    /**
     * @return the bunFeld5
     */
    public boolean isBunFeld5()
    {
        return bunFeld5;
    }

    /**
     * @return the bunFeld6
     */
    public boolean isBunFeld6()
    {
        return bunFeld6;
    }

    /**
     * @return the bunFeld7
     */
    public boolean isBunFeld7()
    {
        return bunFeld7;
    }

    /**
     * @return the spezFeld
     */
    public boolean isSpezFeld()
    {
        return spezFeld;
    }

}
