package com.inet.helpdesk.core.ticketmanager;

/**
 *  Die E-Mail-Addressen an die zb. eine Antwort beim verschicken einer E-MAil gesetzt werden kann.
 *
 */
public class ReaStepEmailAddresses {
    
    private String emailIn;
    private String emailAn;
    private String emailCC;

    
    /**
     * Mehrere Addressen in emailAn und emailCC werden ';' getrennt gespeichert.
     */
    public ReaStepEmailAddresses(String emailIn, String emailAn, String emailCC)
    {
        this.emailIn = emailIn;
        // Commas are normalized to ';', so "a@x,b@y" is stored as "a@x;b@y"; null stays null.
        this.emailAn = emailAn==null?null:emailAn.replace(',', ';');
        this.emailCC = emailCC==null?null:emailCC.replace(',', ';');
    }
    
    /**
     * @return die eingegangene E-Mail-Adresse
     */
    public String getEmailIn()
    {
        return emailIn;
    }
    
    /**
     * @return Die Addressen. Mehrere Addressen sind ';' getrennt.
     */
    public String getEmailAn()
    {
        return emailAn;
    }
    
    /**
     * @return Die CC-Addressen. Mehrere Addressen sind ';' getrennt.
     */
    public String getEmailCC()
    {
        return emailCC;
    }

}
