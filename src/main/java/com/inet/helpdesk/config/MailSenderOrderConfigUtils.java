/*
 * Converts the single stored mail sender priority string into a chain of dependent select boxes
 * for the configuration UI, and converts the boxes back into the string. The string is a sequence
 * of the digits 0 to 4 and ends with the fallback 4. addSenderOrderSelects creates every box and
 * presets it from the stored string. addMailSenderOrderConditions shows each box only when the
 * earlier choices lead to it, and enables all boxes under one start option. saveTo reads the boxes
 * in priority order and rebuilds the string. Each box key is the sender order key plus a suffix
 * that lists the digits the box offers, so the digits already chosen determine which box comes
 * next.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Utility class to resolve the mail sender order drop down dependencies. In the current implementation we use for the
 * config ui up to four select boxes.
 * <br> These choices must be saved to a single value stored in the key HDConfigKeys.MAIL_SENDER_ORDER.getKey();
 * <br> Each select box is named [mail sender order key + ".{options}"], where the suffix lists the options offered in that box.
 * <br> In this example .0234 is the box offering the options 0, 2, 3 and 4, shown after 1 was chosen as first priority.
 */
public class MailSenderOrderConfigUtils
{

    /**
     * Validate/rebuild the values saved in the drop down pairs to one single value.
     *
     * @param structureSettings the structure settings
     */
    @SuppressWarnings({"java:S1479"})
    static void saveTo(ConfigStructureSettings structureSettings)
    {
        String originalValueStr = structureSettings.getOriginalValue( HDConfigKeys.MAIL_SENDER_ORDER );
        // pad with the fallback so that four choices can always be read
        String origChoiceString = originalValueStr + "4444";
        // Example: a stored "31" is padded to "314444", so choice1 to choice4 are 3, 1, 4 and 4. A
        // stored order shorter than four digits is read as if it were filled with fallbacks.
        String choice1 = origChoiceString.substring(0, 1);
        String choice2 = origChoiceString.substring(1, 2);
        String choice3 = origChoiceString.substring(2, 3);
        String choice4 = origChoiceString.substring(3, 4);

        // set as soon as the fallback is reached
        String resultChoice = null;
        String orderKey = HDConfigKeys.MAIL_SENDER_ORDER.getKey();
        // The ".01234" box holds the first priority and offers all five digits. If it reports no
        // value, the stored first digit stays.
        String newChoice1 = structureSettings.getValue( orderKey + ".01234" );
        // changedChoice records that an earlier position now differs from the stored order. After
        // that, a later box without a value counts as "4" instead of the old stored digit, because
        // the old later digits may not fit the new prefix.
        boolean changedChoice = false;
        if(newChoice1 != null && !choice1.equals( newChoice1 )) {
            choice1 = newChoice1;
            changedChoice = true;
        }
        String keyOfValueToCheck = "";
        // The first digit determines which second box was shown. That box's suffix is the
        // remaining digits from 0 to 3 plus 4. A first choice of 4 ends the order at once, because
        // nothing ranks after the fallback.
        switch(choice1) {
            case "0" :
                keyOfValueToCheck = orderKey + ".1234"; // checking next ordering: 2nd priority
                break;
            case "1" :
                keyOfValueToCheck = orderKey + ".0234";
                break;
            case "2" :
                keyOfValueToCheck = orderKey + ".0134";
                break;
            case "3" :
                keyOfValueToCheck = orderKey + ".0124";
                break;
            case "4" :
                resultChoice = "4"; // => FINISH
                break;
            default:
                break;
        }
        // Every level saves and returns as soon as the fallback is reached. Boxes further down the
        // chain, which may still hold old values, are then never read.
        if(resultChoice != null) {
            structureSettings.save( HDConfigKeys.MAIL_SENDER_ORDER, resultChoice );
            return;
        }

        // Example: the stored order is "0134" and the user sets the first box to "2". choice1
        // becomes "2" and the ".0134" box is read. If that box gives nothing, choice2 becomes "4"
        // and "24" is saved.
        String newChoice2 = structureSettings.getValue( keyOfValueToCheck );
        if(changedChoice && newChoice2 == null) {
            newChoice2 = "4";
        }
        if(newChoice2 != null && !choice2.equals( newChoice2 )) {
            choice2 = newChoice2;
            changedChoice = true;
        }
        // Only the unordered pair decides the third box, so both orders map to the same suffix:
        // the two unused digits from 0 to 3 plus 4. A second choice of 4 finishes the order with
        // two digits.
        switch(choice1 + choice2) {
            case "01" :
            case "10" :
                keyOfValueToCheck = orderKey + ".234";
                break;
            case "02" :
            case "20" :
                keyOfValueToCheck = orderKey + ".134";
                break;
            case "03" :
            case "30" :
                keyOfValueToCheck = orderKey + ".124";
                break;
            case "12" :
            case "21" :
                keyOfValueToCheck = orderKey + ".034";
                break;
            case "13" :
            case "31" :
                keyOfValueToCheck = orderKey + ".024";
                break;
            case "23" :
            case "32" :
                keyOfValueToCheck = orderKey + ".014";
                break;
            case "04" :
            case "14" :
            case "24" :
            case "34" :
                resultChoice = choice1 + choice2;
                break;
            default:
                break;
        }
        if(resultChoice != null) {
            structureSettings.save( HDConfigKeys.MAIL_SENDER_ORDER, resultChoice );
            return;
        }

        // The same rule applies here: once an earlier choice has changed, a missing value counts
        // as the fallback.
        String newChoice3 = structureSettings.getValue( keyOfValueToCheck );
        if(changedChoice && newChoice3 == null) {
            newChoice3 = "4";
        }
        if(newChoice3 != null && !choice3.equals( newChoice3 )) {
            choice3 = newChoice3;
            changedChoice = true;
        }
        // Every permutation of three distinct digits from 0 to 3 leads to the box that offers the
        // one remaining digit plus 4. A third choice of 4 falls into the default branch and
        // finishes the order with three digits, for example "014".
        switch(choice1 + choice2 + choice3) {
            case "012" :
            case "021" :
            case "102" :
            case "201" :
            case "120" :
            case "210" :
                keyOfValueToCheck = orderKey + ".34";
                break;
            case "013" :
            case "031" :
            case "103" :
            case "301" :
            case "130" :
            case "310" :
                keyOfValueToCheck = orderKey + ".24";
                break;
            case "023" :
            case "032" :
            case "203" :
            case "302" :
            case "230" :
            case "320" :
                keyOfValueToCheck = orderKey + ".14";
                break;
            case "123" :
            case "132" :
            case "213" :
            case "312" :
            case "231" :
            case "321" :
                keyOfValueToCheck = orderKey + ".04";
                break;
            default:
                if( "4".equals(choice3) ) {
                    resultChoice = choice1 + choice2 + choice3;
                }
                break;
        }
        if(resultChoice != null) {
            structureSettings.save( HDConfigKeys.MAIL_SENDER_ORDER, resultChoice );
            return;
        }

        // Only the fourth position is left to read. The box key comes from the permutation matched
        // in the switch above.
        String newChoice4 = structureSettings.getValue( keyOfValueToCheck );
        if(changedChoice && newChoice4 == null) {
            newChoice4 = "4";
        }
        // changedChoice is not updated here because no later box follows.
        if(newChoice4 != null && !choice4.equals( newChoice4 )) {
            choice4 = newChoice4;
        }
        // FINISH - default => complete sender order string!
        resultChoice = choice1 + choice2 + choice3 + choice4;
        // Example: for a stored "31" with boxes reporting 3, 1, 0 and 2, "3" leads to ".0124",
        // "31" to ".024" and "310" to ".24". The result "3102" then gets "4" appended and becomes
        // "31024".
        if (!choice4.equals( "4" )) {
            resultChoice += "4"; // the order always ends with the fallback
        }
        structureSettings.save( HDConfigKeys.MAIL_SENDER_ORDER, resultChoice );
    }

    /**
     * Validate/rebuild the values saved in the drop boxes and add all select boxes with their preset values.
     * @param provider structure provider
     * @param configProperties properties
     * @param configStructureSettings lazy structure settings to read config values
     */
    static void addSenderOrderSelects( HDConfigStructureProvider provider,
                                Set<ConfigProperty> configProperties,
                                ConfigStructureSettings configStructureSettings )
    {
        // The padding works as in saveTo, so all four positions have a digit even for a short
        // order such as "4".
        String choiceString = configStructureSettings.getValue( HDConfigKeys.MAIL_SENDER_ORDER );
        choiceString += "4444";

        // Each option list is named after the digits it offers, matching the suffix of the box it
        // fills. getSenderOptions is called once per list, so the configuration and translations
        // are read again for each list.
        List<LocalizedKey> options01234 = getSenderOptions( provider, configStructureSettings, 0, 1, 2, 3, 4);
        List<LocalizedKey> options1234 = getSenderOptions( provider, configStructureSettings, 1, 2, 3, 4 );
        List<LocalizedKey> options234 = getSenderOptions( provider, configStructureSettings, 2, 3, 4 );
        List<LocalizedKey> options34 = getSenderOptions( provider, configStructureSettings, 3, 4 );
        List<LocalizedKey> options4 = getSenderOptions( provider, configStructureSettings, 4 );
        List<LocalizedKey> options24 = getSenderOptions( provider, configStructureSettings, 2, 4 );
        List<LocalizedKey> options134 = getSenderOptions( provider, configStructureSettings, 1, 3, 4 );
        List<LocalizedKey> options14 = getSenderOptions( provider, configStructureSettings, 1, 4 );
        List<LocalizedKey> options124 = getSenderOptions( provider, configStructureSettings, 1, 2, 4 );

        List<LocalizedKey> options0234 = getSenderOptions( provider, configStructureSettings, 0, 2, 3, 4 );
        List<LocalizedKey> options034 = getSenderOptions( provider, configStructureSettings, 0, 3, 4 );
        List<LocalizedKey> options04 = getSenderOptions( provider, configStructureSettings, 0, 4 );
        List<LocalizedKey> options024 = getSenderOptions( provider, configStructureSettings, 0, 2, 4 );
        List<LocalizedKey> options0134 = getSenderOptions( provider, configStructureSettings, 0, 1, 3, 4 );
        List<LocalizedKey> options014 = getSenderOptions( provider, configStructureSettings, 0, 1, 4 );
        List<LocalizedKey> options0124 = getSenderOptions( provider, configStructureSettings, 0, 1, 2, 4 );

        String choice1 = choiceString.substring(0, 1);
        String choice2 = choiceString.substring(1, 2);
        String choice3 = choiceString.substring(2, 3);
        String choice4 = choiceString.substring(3, 4);

        // The first box always gets the stored first digit. Every other box gets the stored digit
        // of its position only if the earlier digits are among those that lead to it; otherwise it
        // is preset to 4, so boxes off the current path start at the fallback.
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".01234", choice1, "SimpleText", configStructureSettings, options01234  );
        String presetValue = choice1.equals("0") ? choice2 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".1234", presetValue, "SimpleText", configStructureSettings, options1234 );
        presetValue = choice1.equals("3") ? choice2 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".0124", presetValue, "SimpleText", configStructureSettings, options0124 );
        presetValue = choice1.equals("1") ? choice2 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".0234", presetValue, "SimpleText", configStructureSettings, options0234 );
        presetValue = choice1.equals("2") ? choice2 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".0134", presetValue, "SimpleText", configStructureSettings, options0134 );
        // Each contains call tests whether a single digit belongs to a set. Example: a stored "21"
        // pads to "214444". ".0134" gets "1" because choice1 is "2", and ".034" gets choice3,
        // which is "4". Every box off that path gets "4".
        presetValue = "12".contains(choice1) && "12".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".034", presetValue, "SimpleText", configStructureSettings, options034 );
        presetValue = "03".contains(choice1) && "03".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".124", presetValue, "SimpleText", configStructureSettings, options124 );
        presetValue = "02".contains(choice1) && "02".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".134", presetValue, "SimpleText", configStructureSettings, options134 );
        presetValue = "01".contains(choice1) && "01".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".234", presetValue, "SimpleText", configStructureSettings, options234 );
        presetValue = "13".contains(choice1) && "13".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".024", presetValue, "SimpleText", configStructureSettings, options024 );
        presetValue = "23".contains(choice1) && "23".contains(choice2) ? choice3 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".014", presetValue, "SimpleText", configStructureSettings, options014 );
        // Fourth-position boxes take choice4 only when all three earlier digits lie in the set
        // that this box's suffix leaves out.
        presetValue = "012".contains(choice1) && "012".contains(choice2) && "012".contains(choice3) ? choice4 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".34", presetValue, "SimpleText", configStructureSettings, options34 );
        presetValue = "013".contains(choice1) && "013".contains(choice2) && "013".contains(choice3) ? choice4 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".24", presetValue, "SimpleText", configStructureSettings, options24 );
        presetValue = "023".contains(choice1) && "023".contains(choice2) && "023".contains(choice3) ? choice4 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".14", presetValue, "SimpleText", configStructureSettings, options14 );
        presetValue = "123".contains(choice1) && "123".contains(choice2) && "123".contains(choice3) ? choice4 : "4";
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".04", presetValue, "SimpleText", configStructureSettings, options04 );

        // The last box offers only the fallback, so its preset is always 4.
        provider.addSelectBox( configProperties, HDConfigKeys.MAIL_SENDER_ORDER.getKey() + ".4", "4", "SimpleText", configStructureSettings, options4 );

    }

    /**
     * Get the possible selections
     * @param provider the provider
     * @param configStructureSettings settings lazy load
     * @param order the order to return
     * @return the option list
     */
    private static List<LocalizedKey> getSenderOptions(AbstractStructureProvider provider, ConfigStructureSettings configStructureSettings, int... order )
    {
        // collect the possible values
        Map<Integer,String> values;
        // The fallback option shows the general mail sender from the current configuration. When
        // that value is blank, the translated text of "attachmentfilebehavior.none" is shown
        // instead.
        String fallbackSender = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.MAIL_SENDER);
        if(fallbackSender.trim().isEmpty()) {
            fallbackSender = provider.translate( configStructureSettings, "attachmentfilebehavior.none" );
        }
        String fallbackAddress = fallbackSender; // effectively final copy for the anonymous class
        // The keys 0 to 4 match the digits of the order string. All five labels are translated on
        // every call, even when the requested order uses fewer.
        values = new HashMap<Integer, String>() {{
            put( 0, provider.translate( configStructureSettings, "mail.sender.order.supporterAddress"));
            put( 1, provider.translate( configStructureSettings, "mail.sender.order.postfach" ));
            put( 2, provider.translate( configStructureSettings, "mail.sender.order.category" ));
            put( 3, provider.translate( configStructureSettings, "mail.sender.order.resource" ));
            put( 4, provider.translate( configStructureSettings, "mail.sender.order.fallbackAddress", fallbackAddress ));
        }};

        // Each option key is the digit as a string, which is the value the boxes report to saveTo
        // and compare in the conditions. The list keeps the argument order, and a digit outside 0
        // to 4 would get a null label from the map.
        return Arrays.stream( order ).mapToObj( o -> new LocalizedKey( "" + o, values.get( o ) ) ).collect( Collectors.toList() );
    }


    /**
     * Create conditions for the select box visibilities and their enabled state.
     *
     * @param actions
     *            the actions to add the conditions to
     * @param g
     *            the generator to use
     */
    @SuppressWarnings( "unused" )
    static void addMailSenderOrderConditions( List<ConfigConditionAction> actions, ConditionGenerator g  )
    {
        /*
         *  available menu values:
         *
         *  0  = supporter address
         *  1  = mailbox (Postfach)
         *  2  = category
         *  3  = resource
         *  4  = fallback address from the general server mail settings
         */

        String key = HDConfigKeys.MAIL_SENDER_ORDER.getKey();

        // Each firstN condition is true when the first box holds digit N.
        ConfigCondition first0 = eq( key + ".01234", "0");
        ConfigCondition first1 = eq( key + ".01234", "1");
        ConfigCondition first2 = eq( key + ".01234", "2");
        ConfigCondition first3 = eq( key + ".01234", "3");
        // A choseXY condition holds when X and Y fill the first two positions in either order.
        // Example for chose01: the first box is 0 and ".1234" is 1, or the first box is 1 and
        // ".0234" is 0.
        ConfigCondition chose01 = or(and(first0, eq(key + ".1234", "1")), and(first1, eq(key + ".0234", "0")));
        ConfigCondition chose02 = or(and(first0, eq(key + ".1234", "2")), and(first2, eq(key + ".0134", "0")));
        ConfigCondition chose03 = or(and(first0, eq(key + ".1234", "3")), and(first3, eq(key + ".0124", "0")));
        ConfigCondition chose12 = or(and(first1, eq(key + ".0234", "2")), and(first2, eq(key + ".0134", "1")));
        ConfigCondition chose13 = or(and(first1, eq(key + ".0234", "3")), and(first3, eq(key + ".0124", "1")));
        ConfigCondition chose23 = or(and(first2, eq(key + ".0134", "3")), and(first3, eq(key + ".0124", "2")));

        // Each three-digit set extends a chosen pair through the third box that this pair opens.
        // chose012 holds for any pair from {0,1,2} followed by the missing digit of that set.
        ConfigCondition chose012 = or(and( chose01, eq(key + ".234", "2")),and( chose02, eq(key + ".134", "1")),and( chose12, eq(key + ".034", "0")));
        ConfigCondition chose013 = or(and( chose01, eq(key + ".234", "3")),and( chose03, eq(key + ".124", "1")),and( chose13, eq(key + ".024", "0")));
        ConfigCondition chose023 = or(and( chose02, eq(key + ".134", "3")),and( chose03, eq(key + ".124", "2")),and( chose23, eq(key + ".014", "0")));
        ConfigCondition chose123 = or(and( chose12, eq(key + ".034", "3")),and( chose13, eq(key + ".024", "2")),and( chose23, eq(key + ".014", "1")));

        // chose0123 holds when all four non-fallback digits have been chosen. It is used only to
        // show the final ".4" box.
        ConfigCondition chose0123 = or(and( chose012, eq(key + ".34", "3")),and( chose013, eq(key + ".24", "2")),and( chose023, eq(key + ".14", "1")),and( chose123, eq(key + ".04", "0")));

        // A box is shown when the digits already chosen are exactly those its suffix leaves out,
        // apart from 4. For example, ".34" appears after {0,1,2} and ".124" after {0,3}.
        ConfigCondition show1234 = first0;
        ConfigCondition show234 = chose01;
        ConfigCondition show34 = chose012;
        ConfigCondition show4 = chose0123;
        ConfigCondition show24 = chose013;
        ConfigCondition show134 = chose02;
        ConfigCondition show14 = chose023;
        ConfigCondition show124 = chose03;

        ConfigCondition show0234 = first1;
        ConfigCondition show034 = chose12;
        ConfigCondition show04 = chose123;
        ConfigCondition show024 = chose13;
        ConfigCondition show0134 = first2;
        ConfigCondition show014 = chose23;
        ConfigCondition show0124 = first3;

        // No visibility action is added for ".01234", so the first box does not depend on other
        // choices.
        actions.add( g.visibleActionFor( show1234, key + ".1234" ) );
        actions.add( g.visibleActionFor( show234, key + ".234" ) );
        actions.add( g.visibleActionFor( show34, key + ".34" ) );
        actions.add( g.visibleActionFor( show4, key + ".4" ) );
        actions.add( g.visibleActionFor( show24, key + ".24" ) );
        actions.add( g.visibleActionFor( show134, key + ".134" ) );

        actions.add( g.visibleActionFor( show14, key + ".14" ) );
        actions.add( g.visibleActionFor( show124, key + ".124" ) );
        actions.add( g.visibleActionFor( show0234, key + ".0234" ) );
        actions.add( g.visibleActionFor( show034, key + ".034" ) );
        actions.add( g.visibleActionFor( show04, key + ".04" ) );
        actions.add( g.visibleActionFor( show024, key + ".024" ) );
        actions.add( g.visibleActionFor( show0134, key + ".0134" ) );
        actions.add( g.visibleActionFor( show014, key + ".014" ) );
        actions.add( g.visibleActionFor( show0124, key + ".0124" ) );

        // All sixteen boxes, including the first, share this enable condition: the start option
        // property with this key suffix must equal "true".
        ConfigCondition includeOtherEntries = g.createCondition().property( HDConfigKeys.CLIENT_START_OPTION.getKey() + ".268435456" ).equals().value( "true" );

        actions.add( g.enableActionFor( includeOtherEntries, key + ".01234" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".1234" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".234" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".34" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".4" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".24" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".134" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".14" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".124" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".0234" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".034" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".04" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".024" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".0134" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".014" ) );
        actions.add( g.enableActionFor( includeOtherEntries, key + ".0124" ) );
    }

    /**
     * Each helper builds its condition from a new ConditionGenerator. and and or combine all the
     * conditions passed to them into one.
     */
    private static ConfigCondition and( @Nonnull ConfigCondition... args ) {
        ConditionGenerator g = new ConditionGenerator();
        return g.createCondition().and( args );
    }

    private static ConfigCondition or( @Nonnull ConfigCondition... args ) {
        ConditionGenerator g = new ConditionGenerator();
        return g.createCondition().or( args );
    }

    /**
     * The value is compared as a digit string, matching the option keys produced by
     * getSenderOptions.
     */
    private static ConfigCondition eq(String key, String value ) {
        return new ConditionGenerator().createCondition().property( key ).equals().value( value );
    }




}
