package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.utils.SecurityUtils;
import com.inet.id.GUID;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;

@JsonData
public class EmailAccount {
    /** in inetHelpDesk.props
     * <pre>
     * MailAccounts
     *  [0] (EmailAccount)
     *      Account             User Account
     *      Password            Account Password
     *      From                E-Mail
     *      FromName            E-Mail Font Name     inetHelpDesk Support
     *      Category            Fields -&gt; category. Use it for split a server into more accounts. This is like the NoBundles field, but the field correspond to one name. Or you can use it for compatibility feature.
     *      eMailTemplate       Templates -&gt; Email Notifications -&gt; New Request (Default). the Html file is located in stores/config/htmlcss/
     *      CreateDomain        Fields -&gt; domain (extract the domain name of e-mail)
     *      Directory           Directory Attributes for new user. Use Directory:resName. If value not set, use the value of next property inetHelpDesk.Directory.TemplateResName for default directory
     *      ErrorMessage        error_: none get error
     *      eMailServer         e-mail server
     *          Host            mail server name
     *          Port            mail server port        110
     *          SSL             mail server SSL         false
     *          Protocol        mail server protocol    POP3
     *      Priority            1 Default        the priority order of Server. Lowest is first.
     *      NoBundles           relation to Category Field and CreateDomain. Don't use it, if account only one, set CreateDomain true (Default)
     *      NewUser             the e-Mail creates Account, if it not exist or restore an existed account.
     *      FallbackOwner       If the other User is updated. See Account:Value
     * </pre>
     */
    private String account;
    private String password;
    private String from;
    private String fromName;
    /**
     * The empty name together with categoryId -1 means getCategoryId will look up or create a
     * category for "" unless an id is set first.
     */
    private String category = "";
    /**
     * -1 marks an id that is not yet resolved from the category name.
     */
    private Integer categoryId = -1;
    private String noBundles = "*";
    private String template;
    private String errorMessage;
    private String host;
    private int     port;
    /**
     * Default used when no protocol is set, or when setProtocol gets a value it cannot parse.
     */
    private EmailProtocol protocol = EmailProtocol.IMAP;
    private boolean ssl;
    private boolean createDomain = true;
    private boolean newUser      = true;
    private int     priority;
    private String  directory;
    private int resID;
    /**
     * Plain authentication is blocked by default, while NTLM is allowed by default.
     */
    private boolean preventPlainAuth = true;
    private boolean preventNtlmAuth  = false;
    /**
     * Only returned while newUser is false.
     */
    private GUID fallbackOwnerGUID;
    private boolean onlyAcceptEmailsForExistingTickets;


    /**
     * Sets the account
     * @param account
     */
    public void setAccount( String account ) {
        this.account = account;
    }

    /**
     * Returns the account
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * Set the encoded password
     * @param value the encoded password
     */
    public void setPasswordEncoded(String value) {
        this.password = value;
    }

    /**
     * Gets the encoded password
     * @return encoded password
     */
    public String getPasswordEncoded() {
        return password;
    }

    /**
     * Sets the decoded password. Will be encoded before setting the password, {@link #setPasswordEncoded}
     * @param value password to encode
     */
    public void setPasswordDecoded(String value) {
        // Null is stored as the encoding of an empty password, so the field is set even for null
        // input.
        if( value == null ) {
            value = "";
        }
        this.password = SecurityUtils.encodePassword( value.toCharArray() );
    }

    /**
     * Returns the decoded password
     * @return the password
     */
    public String getPasswordDecoded() {
        //Decrypt password
        if( password == null || password.length() == 0 ) {
            return "";
        }

        // Starts from the stored text so that a value that is not valid Base64 is still decoded by
        // the XOR steps below.
        String pwd = password;
        try {
            pwd = new String( Base64.getDecoder().decode( password.getBytes( StandardCharsets.UTF_8) ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException iae ) {
            HDLogger.debug( "Password was not Base64." );
        }

        // A decoded value whose first char is 1 is in the char-based form: the marker is dropped
        // and every following char is XORed with 36. For example, 'E' (69) becomes 'a' (97).
        if(pwd.charAt( 0 ) == 1 ) {
            char[] chars = pwd.toCharArray();
            for( int i = 1; i < chars.length; i++ ) {
                chars[i] ^= 36; // xor
            }
            return new String( chars,1,chars.length-1 );
        } else {
            byte[] bytes = pwd.getBytes(); //NOSONAR Decoding of legacy passwords
            for( int i = 0; i < bytes.length; i++ ) {
                bytes[i] ^= 36; // xor
            }
            return new String( bytes ); //NOSONAR Decoding of legacy passwords
        }
    }

    /**
     * Sets the mail sender address
     * @param from the mail sender address
     */
    public void setFrom( String from ) {
        this.from = from;
    }

    /**
     * Returns the mail sender address
     * @return the mail sender address
     */
    public String getFrom() {
        return from;
    }

    /**
     * Sets the mail name
     * @param name the name of the mail
     */
    public void setFromName( String  name ) {
        this.fromName = name;
    }

    /**
     * Returns the name of the mail
     * @return the name of the mail
     */
    public String getFromName() {
        return fromName;
    }

    /**
     * Sets the no bundles string
     * @param noBundles the no bundles string
     */
    public void setNoBundles(String noBundles) {
        this.noBundles = noBundles;
    }

    /**
     * Returns the no bundles string
     * @return the no bundles string
     */
    public String getNoBundles() {
        return noBundles;
    }

    /**
     * Sets the e-mail template to use
     * @param template to use
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Returns the template for this mail
     * @return the template for this mail
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Sets the error message for this e-mail configuration
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the error message or null if no error occurred
     * @return the error message or null if no error occurred
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the port
     * @param port the port
     */
    public void setPort( String port ) {
        try {
            // Null or empty input gives port 0. Non-numeric input is only logged and leaves the
            // previous port unchanged.
            this.port = port != null && !port.isEmpty() ? Integer.parseInt( port ) : 0;
        } catch( Exception ex ) {
            HDLogger.error( ex );
        }
    }

    /**
     * Returns the port
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the host name
     * @param value the host name
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Returns the host name of the mail server
     * @return the host name of the mail server
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the protocol of the mail
     * @param protocol
     */
    public void setProtocol( String protocol ) {
        // "true" and "" map to IMAP and "false" maps to POP3. Any other text must match an
        // EmailProtocol constant name exactly, case included.
        if(("true".equals( protocol )) || ("".equals( protocol ))) {
            protocol = EmailProtocol.IMAP.name();
        } else if("false".equals( protocol )) {
            protocol = EmailProtocol.POP3.name(); //NOSONAR: false as value is obviously wrong!! -> convert it to POP3
        }
        try {
            this.protocol = EmailProtocol.valueOf( protocol );
        } catch( Exception ex ) {
            HDLogger.error( ex );
        }
    }

    /**
     * Returns the protocol of the mail
     * @return the protocol of the mail
     */
    public EmailProtocol getProtocol() {
        return protocol;
    }

    /**
     * Sets if ssl encryption should be used
     * @param value if ssl encryption should be used
     */
    public void setSSL(boolean value) {
        ssl = value;
    }

    /**
     * Returns if ssl encryption should be used
     * @return if ssl encryption should be used
     */
    public boolean getSSL() {
        return ssl;
    }

    /**
     * Sets if the domain should be created.
     * @param value if the domain should be created
     */
    public void setCreateDomain( boolean value ) {
        this.createDomain = value;
    }

    /**
     * Returns if the domain should be created
     * @return if the domain should be created
     */
    public boolean getCreateDomain() {
        return createDomain;
    }

    /**
     * Sets if new users should be imported
     * @param value if new users should be imported
     */
    public void setNewUser( boolean value ) {
        newUser = value;
    }

    /**
     * Returns if new users should be imported
     * @return if new users should be imported
     */
    public boolean getNewUser() {
        return newUser;
    }

    /**
     * Sets the priority
     * @param value the priority 1 lowest -> highest
     */
    public void setPriority( int  value ) {
        priority = value;
    }

    /**
     * Returns the priority
     * @return the priority 1 lowest -> highest
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the user directory
     * @param value the user directory
     */
    public void setDirectory( String value ) {
        directory = value;
    }

    /**
     * Returns the user import directory
     * @return the user import directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Sets the message resource id for error messages
     * @param value the message resource id for error messages
     */
    public void setResID( int value ) {
        resID = value;
    }

    /**
     * Returns the message resource id for error messages
     * @return the message resource id for error messages
     */
    public int getResID() {
        return resID;
    }

    /**
     * Returns true if plain auth should be disabled
     * @return true if plain auth should be disabled
     */
    public boolean getPreventPlainAuth() {
        return preventPlainAuth;
    }

    /**
     * Sets true if plain login be disabled
     * @param value true if plain login be disabled
     */
    public void setPreventPlainAuth( boolean value ) {
        preventPlainAuth = value;
    }

    /**
     * Returns true if NTLM authentication should be disabled
     * @return true if NTLM authentication should be disabled
     */
    public boolean getPreventNtlmAuth() {
        return preventNtlmAuth;
    }

    /**
     * Sets true if NTLM authentication should be disabled.
     * @param value true if NTLM authentication should be disabled.
     */
    public void setPreventNtlmAuth( boolean value ) {
        preventNtlmAuth = value;
    }

    /**
     * Returns a fallback owner only while newUser is false; otherwise it is null even if one was
     * set.
     */
    public GUID getFallbackOwnerGUID() {
        return newUser ? null : fallbackOwnerGUID;
    }

    public void setFallbackOwnerGUID(GUID fallbackOwnerGUID) {
        this.fallbackOwnerGUID = fallbackOwnerGUID;
    }

    public void setOnlyAcceptEmailsForExistingTickets(boolean onlyAcceptEmailsForExistingTickets) {
        this.onlyAcceptEmailsForExistingTickets = onlyAcceptEmailsForExistingTickets;
    }

    /**
     * Compares every configured field except categoryId, so two accounts that differ only in the
     * resolved id are equal. The equal accounts must keep matching hashCode values.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailAccount that = (EmailAccount) o;

        if (createDomain != that.createDomain) return false;
        if (newUser != that.newUser) return false;
        if (port != that.port) return false;
        if (priority != that.priority) return false;
        if (resID != that.resID) return false;
        if (ssl != that.ssl) return false;
        if (!Objects.equals(account, that.account)) return false;
        if (!Objects.equals(category, that.category)) return false;
        if (!Objects.equals(directory, that.directory)) return false;
        if (!Objects.equals(errorMessage, that.errorMessage)) return false;
        if (!Objects.equals(from, that.from)) return false;
        if (!Objects.equals(fromName, that.fromName)) return false;
        if (!Objects.equals(host, that.host)) return false;
        if (!Objects.equals(noBundles, that.noBundles)) return false;
        if (!Objects.equals(password, that.password)) return false;
        if (protocol != that.protocol) return false;
        if (!Objects.equals(template, that.template)) return false;
        if (preventPlainAuth != that.preventPlainAuth) return false;
        if (preventNtlmAuth != that.preventNtlmAuth) return false;
        if (!Objects.equals(fallbackOwnerGUID, that.fallbackOwnerGUID)) return false;
        if (!Objects.equals(onlyAcceptEmailsForExistingTickets, that.onlyAcceptEmailsForExistingTickets)) return false;

        return true;
    }

    /**
     * Uses the same fields as equals and combines them with the factor 31. Any field added to
     * equals must be added here too.
     */
    @Override
    public int hashCode() {
        int result = account != null ? account.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (fromName != null ? fromName.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (noBundles != null ? noBundles.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
        result = 31 * result + (ssl ? 1 : 0);
        result = 31 * result + (createDomain ? 1 : 0);
        result = 31 * result + (newUser ? 1 : 0);
        result = 31 * result + priority;
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + resID;
        result = 31 * result + (preventPlainAuth ? 1 : 0);
        result = 31 * result + (preventNtlmAuth ? 1 : 0);
        result = 31 * result + (fallbackOwnerGUID != null ? fallbackOwnerGUID.hashCode() : 0);
        result = 31 * result + (onlyAcceptEmailsForExistingTickets ? 1 : 0);
        return result;
    }

    /**
     * Resolves the category lazily. A null id becomes 0, and -1 means "not yet looked up" while a
     * category name is still held.
     */
    public Integer getCategoryId() {
        if(categoryId == null) {
            categoryId =0;
        }
        if(category != null && categoryId == -1) {
            try {
                // On success the name is cleared, so the lookup runs at most once. After an
                // SQLException the id stays -1 and the name is kept, so the next call tries again.
                categoryId = CategoryManager.getInstance().findOrCreateCategory(category, true);
                category = null; // we have an id so we don't need the name anymore
            } catch (SQLException e) { //NOSONAR
                HDLogger.error(e);
            }
        }
        return categoryId;
    }

    /**
     * Setting an id directly discards the name, so getCategoryId never overrides it with a name
     * lookup.
     */
    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
        this.category = null;
    }

    public boolean isOnlyAcceptEmailsForExistingTickets() {
        return onlyAcceptEmailsForExistingTickets;
    }
}
