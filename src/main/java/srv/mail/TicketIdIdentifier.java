/*
 * Finds a ticket number in mail text. Each configured ID prefix becomes a cached regex, and the
 * first pattern whose result is not -1 decides. A number counts only if the letters after it form
 * the matching checksum and, if long enough, end in this server's UID. The prefix list is rebuilt
 * whenever the ticket ID setting is set, defaulting to "TicketID". Results are the number, 0 for a
 * bad checksum, or -1 for no match or another server's ticket.
 */
package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Helper to determine the ticket ID of a mail
 */
public class TicketIdIdentifier
{

  /**
   * Separates a found number with a wrong checksum from -1, which means none found.
   */
  private static final int INVALID_KEY = 0;

  // cache of compiled patterns per identifier string
  private static final Map<String, Pattern> stringToPattern = new HashMap<>();

  /**
   * Normalized ID prefixes, replaced as a whole each time the setting is set.
   */
  public static String[] idsString;

  static
  {

    // The anonymous ConfigValue overrides setValue so every new setting value rebuilds idsString;
    // an empty list falls back to the single prefix "TicketID".
    new ConfigValue<TicketIdDefList>(HDConfigKeys.TICKET_ID_DEF_LIST)
    {
      @Override
      protected void setValue(String strValue) throws IllegalArgumentException
      {
        super.setValue(strValue);
        ArrayList<String> keys = new ArrayList<>();

        TicketIdDefList defList = get();
        for (int i = 0; i < defList.size(); i++)
        {
          String normalisedValue = Tickets.normaliseTicketIdString(defList.get(i));
          keys.add(i, normalisedValue);
        }
        if (keys.size() == 0)
        {
          keys.add("TicketID");
        }
        idsString = keys.toArray(new String[keys.size()]);
      }
    };
  }

  /**
   * @param testString checked string
   * @return ID, 0 for an invalid checksum, or -1 if no matching ID was found
   */
  public static int testForIDs(String testString)
  {
    if (testString == null)
    {
      return -1;
    }
    return testForIDs(testString, idsString);
  }

  protected static int testForIDs(String testString, String[] identifierStrings)
  {
    // Each prefix string is compiled once and then reused from the cache.
    List<Pattern> patternList = Arrays.stream(identifierStrings).map(s ->
    {
      Pattern pattern = stringToPattern.get(s);

      if (pattern == null)
      {
        String normalizedIdString = Pattern.quote(Tickets.normaliseTicketIdString(s));
        // Group 3 holds the digits and group 4 the checksum starting with an upper-case letter,
        // with optional dashes around the digits; the leading greedy .* makes the last occurrence
        // win. Example: "TicketID-42-NL" gives "42" and "NL".
        pattern = Pattern.compile(".*(" + normalizedIdString + "-*((\\d+)-*([A-Z]+[A-Za-z0-9]*))).*");
        stringToPattern.put(s, pattern);
      }
      return pattern;
    }).collect(Collectors.toList());

    testString = Tickets.normaliseTicketIdString(testString);
    for (Pattern p : patternList)
    {
      int result = extractTicketID(testString, p);
      if (result != -1)
      {
        return result;
      }
    }
    return -1;
  }

  /**
   * Any exception while reading the groups or checking is logged and treated as no match.
   */
  private static int extractTicketID(String testString, Pattern p)
  {
    Matcher matcher = p.matcher(testString);
    if (matcher.find())
    {
      try
      {
        String ticketId = matcher.group(3);
        String checksum = matcher.group(4);
        return checkAndReturnTicketID(ticketId, checksum);
      }
      catch (Exception e)
      {
        HDLogger.error(e);
        return -1;
      }
    }
    return -1;
  }

  private static Integer checkAndReturnTicketID(String ticketID, String checksum)
  {
    try
    {
      Integer ticketIDInt = Integer.valueOf(ticketID);
      // The checksum needs one char per digit, followed by the server UID.
      if (checksum.length() < ticketID.length())
      {
        return INVALID_KEY;
      }
      // the first checksum character is the first digit shifted by 26,
      // every further one depends on the digit and its predecessor
      char c = checksum.charAt(0);
      // Example: ticket 42 needs 'N' ('4' is 52, plus 26 is 78) and then 'L' (52 - 50 + 74 = 76),
      // so its checksum starts "NL".
      if (c - 26 != ticketID.charAt(0))
      {
        return INVALID_KEY;
      }
      // check the whole string
      for (int i = 1; i < ticketID.length(); i++)
      {
        if (ticketID.charAt(i - 1) - ticketID.charAt(i) + 74 != checksum.charAt(i))
        {
          if (ticketID.charAt(i - 1) == '=' && ticketID.charAt(i) == '?')
          {
            return ticketIDInt;
          }
          else
          {
            // otherwise the ticket ID is wrong
            return INVALID_KEY;
          }
        }
      }
      // all fine
      String serverUID = checksum.substring(ticketID.length());
      String expectedID = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.TICKET_ID_SERVER_UID);
      // The tail after the checksum is compared only if it is at least as long as the UID; a
      // shorter tail, or none, is accepted.
      if (serverUID.length() >= expectedID.length())
      {
        serverUID = serverUID.substring(0, expectedID.length());
        if (!expectedID.equals(serverUID))
        {
          // return -1 for state "not my ticket"
          return -1;
        }
      }

      return ticketIDInt;
    }
    catch (NumberFormatException e) //NOSONAR expected exception
    {
      // the number is too large for an int
      return INVALID_KEY;
    }
  }
}
