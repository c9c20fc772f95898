/*
 * Checks BlackListHandler through its static calls: delivery status entries decide whether a mail
 * is answered, and mail counts per ticket detect loops. Each test uses its own ticket numbers and
 * addresses, so entries left by one test cannot match another's checks.
 */
package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The decisions of the mail black list: bounced addresses and mail loops.
 */
public class BlackListHandlerTest
{
    @Test
    public void bouncedAddressGetsNoAnswer()
    {
        DeliveryStatusInformation bounce = DeliveryStatusInformation.getInvalidAddressInfo( "Bounce@Example.org" );
        BlackListHandler.addToBlackList( 101, bounce );

        // The lookup uses lower case for an address added with capitals, and a different ticket
        // from the one it was added for, so the test expects case to be ignored.
        BlackListHandler.BlackListEntry entry = BlackListHandler.checkForBlackListEntry( "bounce@example.org", 102 );
        assertNotNull( entry );
        assertFalse( entry.isSizeProblem() );
        assertFalse( entry.isSuppressAutomailing() );
        assertEquals( BlackListHandler.ResponseType.SUPPRESS_ANSWER, BlackListHandler.mailRecieved( 103, "bounce@example.org" ) );
        assertNull( BlackListHandler.checkForBlackListEntry( "other@example.org", 102 ) );
    }

    @Test
    public void sizeProblemStillGetsAnswers()
    {
        // The test expects this status to count as a size problem, which is listed but still
        // answered.
        DeliveryStatusInformation tooBig = new DeliveryStatusInformation( 5, 2, 3 );
        tooBig.setRecipient( "big@example.org" );
        BlackListHandler.addToBlackList( 201, tooBig );

        assertTrue( BlackListHandler.checkForBlackListEntry( "big@example.org", 201 ).isSizeProblem() );
        assertEquals( BlackListHandler.ResponseType.VALID, BlackListHandler.mailRecieved( 202, "big@example.org" ) );
    }

    @Test
    public void mailLoopIsReportedOnceThenSuppressed()
    {
        int ticket = 301;
        for( int i = 0; i < BlackListHandler.MAX_MAILS_PER_TICKET; i++ )
        {
            assertEquals( BlackListHandler.ResponseType.VALID, BlackListHandler.mailRecieved( ticket, "loop@example.org" ) );
        }
        // The first mail over MAX_MAILS_PER_TICKET gives ERROR once and every later one is
        // suppressed. The ticket's entry then suppresses automails for any address, while another
        // ticket from the same address stays VALID.
        assertEquals( BlackListHandler.ResponseType.ERROR, BlackListHandler.mailRecieved( ticket, "loop@example.org" ) );
        assertEquals( BlackListHandler.ResponseType.SUPPRESS_ANSWER, BlackListHandler.mailRecieved( ticket, "loop@example.org" ) );
        assertTrue( BlackListHandler.checkForBlackListEntry( "anyone@example.org", ticket ).isSuppressAutomailing() );
        assertEquals( BlackListHandler.ResponseType.VALID, BlackListHandler.mailRecieved( 302, "loop@example.org" ) );
    }
}
