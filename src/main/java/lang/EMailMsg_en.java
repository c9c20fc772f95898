/*
 * Empty English variant; English locale lookups reuse the base mail texts.
 */
package lang;

public class EMailMsg_en extends EMailMsg {
}
