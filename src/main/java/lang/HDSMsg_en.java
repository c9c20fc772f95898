/*
 * Empty English variant; English locale lookups reuse the base server texts.
 */
package lang;

public class HDSMsg_en extends HDSMsg {
}
