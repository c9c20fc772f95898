package com.inet.helpdesk.core.mail;

/**
 * This class is used to create the properties(String) of the commands which are saved in the DB,
 * to use the results on each mail send we keep in a container.
 */
public class MailSendCommandPropertiesCreator
{

    /**
     * Collects values for the next command. This object is replaced by a fresh instance on every
     * getProperties call.
     */
    private MailSendCommandProperties properties = new MailSendCommandProperties();

    /**
     * @param bundleSlave the bundleSlave to set
     */
    public void setBundleSlave( boolean bundleSlave )
    {
        // Every setter writes only into the pending properties, never into instances already
        // handed out.
        properties.bundleSlave = bundleSlave;
    }

    /**
     * @param resultingStatus the resultingStatus to set
     */
    public void setResultingStatus( int resultingStatus )
    {
        properties.resultingStatus = resultingStatus;
    }

    /**
     * @param masterStatus the masterStatus to set
     */
    public void setMasterStatus( int masterStatus )
    {
        properties.masterStatus = masterStatus;
    }

    /**
     * @param auftrag the auftrag to set
     */
    public void setAuftrag( int auftrag )
    {
        properties.auftrag = auftrag;
    }

    /**
     * @param buendel the buendel to set
     */
    public void setBuendel( int buendel )
    {
        properties.buendel = buendel;
    }

    /**
     * @param user the user to set
     */
    public void setUser( int user )
    {
        properties.user = user;
    }

    /**
     * @param session the session to set
     */
    public void setSession( int session )
    {
        properties.session = session;
    }

    /**
     * @param von the von to set
     */
    public void setVon( String von )
    {
        properties.von = von;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias( String alias )
    {
        properties.alias = alias;
    }

    /**
     * @param an the an to set
     */
    public void setAn( String an )
    {
        properties.an = an;
    }

    /**
     * @param cc the cc to set
     */
    public void setCc( String cc )
    {
        properties.cc = cc;
    }

    /**
     * @param bcc the bcc to set
     */
    public void setBcc( String bcc )
    {
        properties.bcc = bcc;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject( String subject )
    {
        properties.subject = subject;
    }

    /**
     * @param html the html to set
     */
    public void setHtml( int html )
    {
        properties.html = html;
    }

    /**
     * @param attachmentCount the attachmentCount to set
     */
    public void setAttachmentCount( int attachmentCount )
    {
        properties.attachmentCount = attachmentCount;
    }

    /**
     * @param minuten the minuten to set
     */
    public void setMinuten( int minuten )
    {
        properties.minuten = minuten;
    }

    /**
     * @param additionalAction the additionalAction to set
     */
    public void setAdditionalAction( int additionalAction )
    {
        properties.additionalAction = additionalAction;
    }

    /**
     * @return The properties for this mail send command.
     * We start a new set of properties.
     */
    public MailSendCommandProperties getProperties()
    {
        // Hands out the filled properties and starts over, so each command gets its own object.
        // For example, after setAuftrag(5), getProperties() returns auftrag 5. A second call with
        // no setters in between returns auftrag 0.
        MailSendCommandProperties toBeReturned = properties;
        properties = new MailSendCommandProperties();
        return toBeReturned;
    }

    /**
     * The properties for a mail send command.
     */
    public class MailSendCommandProperties
    {
        /**
         * These fields are written only through the enclosing creator's setters. Unset ints stay
         * 0, unset strings stay null, and bundleSlave stays false.
         */
        private boolean bundleSlave;
        private int resultingStatus;
        private int masterStatus;
        private int auftrag;
        private int buendel;
        private int user;
        private int session;
        private String von;
        private String alias;
        private String an;
        private String cc;
        private String bcc;
        private String subject;
        private int html;
        private int attachmentCount;
        private int minuten;
        private int additionalAction;

        /**
         * Private, so only the enclosing creator can build instances. Other code can only read the
         * values through the getters.
         */
        private MailSendCommandProperties() { /* just limit the access for really creating new properties */ }

        /**
         * @return the bundleSlave
         */
        public boolean isBundleSlave()
        {
            return bundleSlave;
        }

        /**
         * @return the resultingStatus
         */
        public int getResultingStatus()
        {
            return resultingStatus;
        }

        /**
         * @return the masterStatus
         */
        public int getMasterStatus()
        {
            return masterStatus;
        }

        /**
         * @return the auftrag
         */
        public int getAuftrag()
        {
            return auftrag;
        }

        /**
         * @return the buendel
         */
        public int getBuendel()
        {
            return buendel;
        }

        /**
         * @return the user
         */
        public int getUser()
        {
            return user;
        }

        /**
         * @return the session
         */
        public int getSession()
        {
            return session;
        }

        /**
         * @return the von
         */
        public String getVon()
        {
            return von;
        }

        /**
         * @return the alias
         */
        public String getAlias()
        {
            return alias;
        }

        /**
         * @return the an
         */
        public String getAn()
        {
            return an;
        }

        /**
         * @return the cc
         */
        public String getCc()
        {
            return cc;
        }

        /**
         * @return the bcc
         */
        public String getBcc()
        {
            return bcc;
        }

        /**
         * @return the subject
         */
        public String getSubject()
        {
            return subject;
        }

        /**
         * @return the html
         */
        public int getHtml()
        {
            return html;
        }

        /**
         * @return the attachmentCount
         */
        public int getAttachmentCount()
        {
            return attachmentCount;
        }

        /**
         * @return the minuten
         */
        public int getMinuten()
        {
            return minuten;
        }

        /**
         * @return the additionalAction
         */
        public int getAdditionalAction()
        {
            return additionalAction;
        }

    }

}
