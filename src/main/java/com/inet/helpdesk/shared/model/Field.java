package com.inet.helpdesk.shared.model;

import com.inet.helpdesk.shared.model.user.User;

import java.util.Date;

/**
 * The Field Enums is used for all {@link BaseDataObject} to read and write the values of the object.<br>
 * <p>
 * <b><u>List of fields per modules</u></b>
 * <ul>
 * <li><b>User:</b> USERDATA_USERID, USERDATA_USERNAME, USERDATA_FIRSTNAME, USERDATA_LASTNAME, USERDATA_LANGUAGE, USERDATA_TELEPHONE, USERDATA_EMAIL, USERDATA_LOCATION, USERDATA_LOCATION_DISPLAYNAME, USERDATA_GROUP,
 * USERDATA_ROOM, USERDATA_DEPARTMENT, USERDATA_COSTCENTRE, USERDATA_USERFIELD1, USERDATA_USERFIELD2, USERDATA_USERFIELD3, USERDATA_USERFIELD4, USERDATA_USERFIELD5, USERDATA_USERFIELD6, USERDATA_COMPUTERNAME, USERDATA_LUMPSUM1, USERDATA_LUMPSUM2, USERDATA_LUMPSUM3, USERDATA_LASTMODIFIED,
 * USERDATA_IMPORT_NAME, USERDATA_CLIENT_DETAILS</li>
 * <li><b>Device:</b> DEVICEDATA_DEVICEID, DEVICEDATA_DISPLAYNAME, DEVICEDATA_TYPE, DEVICEDATA_COMPUTERNAME, DEVICEDATA_PURCHASEDATE, DEVICEDATA_PRICE, DEVICEDATA_SERIALNUMBER, DEVICEDATA_PLANTNUMBER,
 * DEVICEDATA_LOCATION, DEVICEDATA_LOCATION_DISPLAYNAME, DEVICEDATA_ROOM, DEVICEDATA_SLAID, DEVICEDATA_WARRANTY, DEVICEDATA_DESCRIPTION, DEVICEDATA_SELLERID, DEVICEDATA_COSTCENTRE, DEVICEDATA_INVOICENUMBER,
 * DEVICEDATA_LICENSEID, DEVICEDATA_DEVICEFIELD1, DEVICEDATA_DEVICEFIELD2, DEVICEDATA_DEVICEFIELD3, DEVICEDATA_DEVICEFIELD4, DEVICEDATA_DEVICEFIELD5, DEVICEDATA_DEVICEFIELD6, DEVICEDATA_IMPORT_REFERENCEID,
 * DEVICEDATA_IMPORT_NAME, DEVICEDATA_IMPORT_FLAG</li>
 * <li><b>Resource:</b> RESOURCE_READABLE, RESOURCE_WRITABLE, RESOURCE_DELETED, RESOURCE_IMAGEURL, RESOURCE_GROUPTYPEID, RESOURCE_ITILMASTERTYPE, </li>
 * <li><b>Ticket:</b> TICKETDATA_TICKETID, TICKETDATA_ORDERID, TICKETDATA_RESOURCEID, TICKETDATA_RESOURCEID_DISPLAYNAME, TICKETDATA_STATUSID, TICKETDATA_PRIORITYID, TICKETDATA_SUBJECT, TICKETDATA_OWNER,
 * TICKETDATA_PREVIEW, TICKETDATA_CATEGORY, TICKETDATA_CATEGORYID, TICKETDATA_REQUESTMAILACCOUNT, TICKETDATA_INQUIRYDATE, TICKETDATA_LASTMODIFIED, TICKETDATA_LASTTEXTEDITOR,
 * TICKETDATA_WORKFLOWTICKETID, TICKETDATA_TICKETFIELD1, TICKETDATA_TICKETFIELD2, TICKETDATA_TICKETFIELD3, TICKETDATA_TICKETFIELD4, TICKETDATA_TICKETFIELD5, TICKETDATA_TICKETFIELD6, TICKETDATA_TICKETFIELD7,
 * TICKETDATA_SPECIALFIELD, TICKETDATA_DEADLINE, TICKETDATA_TERMINVEREINBARUNG, TICKETDATA_ITILID, TICKETDATA_CLASSIFICATIONID, TICKETDATA_HASATTACHMENTS, TICKETDATA_DUETIME, TICKETDATA_AUTOMAILING,
 * TICKETDATA_SUMTIMES, TICKETDATA_MASTERTICKET, TICKETDATA_HASSUBTICKETS</li>
 * <li><b>Location:</b> LOCATION_LOCATIONID, LOCATION_DISPLAYNAME, LOCATION_COMMENT</li>
 * </ul>
 */
public enum Field {
    /**
     * Keys are not unique: "UsrID", "GebID", "BetID", "Computername", "Username" and "ImpName"
     * recur across modules, so a lookup by key alone returns the first constant in declaration
     * order; pass a prefix to valueOfKey to reach a later one.
     */
    USERDATA_USERID("UsrID", Integer.class), USERDATA_USERNAME("Username", "Username", String.class, 100), USERDATA_FIRSTNAME("Vorname", "Vorname", String.class, 50), USERDATA_LASTNAME("Nachname", "Nachname", String.class, 50), USERDATA_DISPLAYNAME("displayname", String.class),

    USERDATA_LANGUAGE("SprID", "SprID", String.class, 2), USERDATA_TELEPHONE("Telefon", "Telefon", String.class, 50), USERDATA_EMAIL("Email", "Email", String[].class, 100),

    /**
     * The int argument is a language set ID, not a length; a fourth int is the max length, e.g.
     * USERDATA_ROOM has set 43 and length 50.
     */
    USERDATA_LOCATION("GebID", 1, Integer.class), USERDATA_LOCATION_DISPLAYNAME("GebIDDisplayname", 1, String.class), USERDATA_GROUP("BgrID", 16, Integer.class), USERDATA_GROUP_DISPLAYNAME("BgrIDDisplayname", 16, String.class), USERDATA_ROOM("Zimmer", 43, String.class, 50),

    USERDATA_DEPARTMENT("Abteilung", 45, String.class, 100), USERDATA_COSTCENTRE("Kostenstelle", 46, String.class, 50),

    /**
     * Only USERDATA_USERFIELD6 allows 1000 characters; the other five user fields allow 255.
     */
    USERDATA_USERFIELD1("Frei1", 2, String.class, 255), USERDATA_USERFIELD2("Frei2", 3, String.class, 255), USERDATA_USERFIELD3("Frei3", 4, String.class, 255), USERDATA_USERFIELD4("Frei4", 5, String.class, 255), USERDATA_USERFIELD5("Frei5", 6, String.class, 255), USERDATA_USERFIELD6(
            "Frei6", 7, String.class, 1000),

    USERDATA_COMPUTERNAME("Computername", 44, String.class, 255),

    USERDATA_LUMPSUM1("Pauschale1", 22, Double.class), USERDATA_LUMPSUM2("Pauschale2", 23, Double.class), USERDATA_LUMPSUM3("Pauschale3", 24, Double.class),

    /**
     * USERDATA_LASTMODIFIED is stored as Long while TICKETDATA_LASTMODIFIED uses Date, so callers
     * must not treat the two alike.
     */
    USERDATA_LASTMODIFIED("Aenderung", "Men8", Long.class), USERDATA_IMPORT_NAME("ImpName", String.class), USERDATA_CLIENT_DETAILS("ClientDetails", "ClientDetails", String.class, 1000), USERDATA_DELETED("Deleted", Boolean.class),

    DEVICEDATA_DEVICEID("GerID", Integer.class), DEVICEDATA_PARENTID("ParentID", Integer.class), DEVICEDATA_DISPLAYNAME("GerBezeichnung", 32, String.class, 50),

    DEVICEDATA_TYPE("GTyID", 33, Integer.class, 10), DEVICEDATA_TYPE_DISPLAYNAME("GTyIDDisplayname", 33, String.class), DEVICEDATA_COMPUTERNAME("Computername", 38, String.class, 255),

    DEVICEDATA_USERNAME("Username", "Username", String.class, 50), DEVICEDATA_PURCHASEDATE("KaufDatum", 41, Date.class, 19), DEVICEDATA_PRICE("Preis", 52, Double.class, 22),

    DEVICEDATA_SERIALNUMBER("Seriennummer", 39, String.class, 50), DEVICEDATA_PLANTNUMBER("Anlagennummer", 34, String.class, 50),

    DEVICEDATA_LOCATION("GebID", 1, Integer.class, 10), DEVICEDATA_LOCATION_DISPLAYNAME("GebIDDisplayname", 1, String.class), DEVICEDATA_ROOM("Zimmer", 37, String.class, 50),

    DEVICEDATA_SLAID("SlaID", "SLA", Integer.class, 10), DEVICEDATA_WARRANTY("Gewaehrleistung", 42, Date.class, 19),

    /**
     * Integer.MAX_VALUE stands for a length that has no practical bound, unlike -1, which means
     * none is set.
     */
    DEVICEDATA_DESCRIPTION("Beschreibung", "Beschreibung", String.class, Integer.MAX_VALUE), DEVICEDATA_SELLERID("VerkID", "Verk", Integer.class, 10), DEVICEDATA_COSTCENTRE("Kostenstelle", 36, String.class, 50),

    DEVICEDATA_INVOICENUMBER("Rechnungsnummer", 40, String.class, 50), DEVICEDATA_LICENSEID("LizID", 35, Integer.class, 10),

    DEVICEDATA_DEVICEFIELD1("GerFeld1", 8, String.class, 50), DEVICEDATA_DEVICEFIELD2("GerFeld2", 9, String.class, 50), DEVICEDATA_DEVICEFIELD3("GerFeld3", 10, String.class, 50), DEVICEDATA_DEVICEFIELD4("GerFeld4", 11, String.class, 255),
    DEVICEDATA_DEVICEFIELD5("GerFeld5", 12, String.class, 255), DEVICEDATA_DEVICEFIELD6("GerFeld6", 47, String.class, 100), DEVICEDATA_DEVICEFIELD7("GerFeld7", 48, String.class, 100), DEVICEDATA_DEVICEFIELD8("GerFeld8", 49,
            String.class, 100), DEVICEDATA_DEVICEFIELD9("GerFeld9", 50, String.class, 100),

    DEVICEDATA_IMPORT_REFERENCEID("RefID", String.class), DEVICEDATA_IMPORT_NAME("ImpName", String.class), DEVICEDATA_IMPORT_FLAG("ImpFlag", Integer.class),

    /**
     * TICKETDATA_TICKETID and TICKETDATA_ORDERID share the language key "Men13" but differ in key
     * and type.
     */
    TICKETDATA_TICKETID("BunID", "Men13", Integer.class), TICKETDATA_ORDERID("aufidxxx", "Men13", String.class), TICKETDATA_RESOURCEID("ResID", "ResID", Integer.class),
    TICKETDATA_RESOURCEID_DISPLAYNAME("ResIDDisplayname", "ResID", String.class), TICKETDATA_STATUSID("Status", "StatusBezeichnung", Integer.class), TICKETDATA_PRIORITYID("PriID", 14, Integer.class),

    /**
     * TICKETDATA_CATEGORY and TICKETDATA_CATEGORYID share key "BetID" and set 15;
     * valueOfKey("BetID", "TICKETDATA") always yields the String-typed CATEGORY because it is
     * declared first.
     */
    TICKETDATA_SUBJECT("DerBetreff", "DerBetreff", String.class, 255), TICKETDATA_OWNER("UsrID", "Inquirer", User.class), TICKETDATA_PREVIEW("Auftrag", "Auftrag", String.class), TICKETDATA_CATEGORY("BetID", 15, String.class),
    /**
     * Constants built from a class alone have a null key, so valueOfKey can never return them.
     */
    TICKETDATA_CATEGORYID("BetID", 15, Integer.class, 150), TICKETDATA_REQUESTMAILACCOUNT(String.class),

    TICKETDATA_INQUIRYDATE("AnfrageDatum", "Men12", Date.class), TICKETDATA_LASTMODIFIED("BearbeitungsDatum", "Men8", Date.class), TICKETDATA_LASTTEXTEDITOR("Bearbeiter", "Men7", String.class, 50),

    TICKETDATA_WORKFLOWTICKETID(Integer.class),

    TICKETDATA_TICKETFIELD1("BunFeld1", 17, String.class, 255), TICKETDATA_TICKETFIELD2("BunFeld2", 18, String.class, 255), TICKETDATA_TICKETFIELD3("BunFeld3", 19, String.class, 255), TICKETDATA_TICKETFIELD4(
            "BunFeld4", 20, String.class, 255), TICKETDATA_TICKETFIELD5("BunFeld5", 21, String.class),

    TICKETDATA_TICKETFIELD6("BunFeld6", 26, String.class, 100), TICKETDATA_TICKETFIELD7("BunFeld7", 27, String.class, 100),

    TICKETDATA_SPECIALFIELD("spezFeld", 13, String.class, 255),

    TICKETDATA_DEADLINE("DeadlineZeit", "DeadlineZeit", Date.class), TICKETDATA_TERMINVEREINBARUNG("TerminVereinbarung", "TerminVereinbarungLabel", Date.class),

    TICKETDATA_ITILID("ItiID", 29, Integer.class), TICKETDATA_CLASSIFICATIONID("KlaID", 25, Integer.class),

    TICKETDATA_HASATTACHMENTS("Anlagen", Boolean.class),

    TICKETDATA_DUETIME("Sollzeit", 51, Integer.class), TICKETDATA_AUTOMAILING("TICKETDATA_AUTOMAILING", "Automails", Integer.class), TICKETDATA_SUMTIMES("SummeZeit", "Zeiten", Integer.class),

    TICKETDATA_MASTERTICKET(Boolean.class), TICKETDATA_HASSUBTICKETS(Boolean.class),

    RESOURCE_READABLE("RESOURCE_READABLE", Boolean.class), RESOURCE_WRITABLE("RESOURCE_WRITABLE", Boolean.class), RESOURCE_DELETED("RESOURCE_DELETED", Boolean.class), RESOURCE_IMAGEURL("RESOURCE_IMAGEURL", String.class),
    RESOURCE_GROUPTYPEID("RESOURCE_GROUPTYPEID", String.class), RESOURCE_ITILMASTERTYPE("RESOURCE_ITILMASTERTYPE", Boolean.class),

    LOCATION_LOCATIONID("GebID", 1, Integer.class), LOCATION_DISPLAYNAME("GebBezeichnung", "Bezeichnung", String.class, 50), LOCATION_COMMENT("Kommentar", "Kommentar", String.class, 100),

    /**
     * The trailing semicolon ends the constant list; new constants go before it, and their order
     * decides which one wins a shared-key lookup.
     */
    HDGROUP_NAME("HDGROUP_NAME", "hdgroup.name", String.class, 100), PERMISSIONGROUP_NAME("PERMISSIONGROUP_NAME", "permissiongroup.name", String.class, 255), ;

    private String key;

    /**
     * -1 marks that the constant uses a language key string or nothing instead of a language set
     * ID.
     */
    private int languageSetID = -1;

    private String languageKey;

    private Class<?> classType;

    /**
     * -1 marks that no length limit is recorded for the field.
     */
    private int maxLength = -1;

    private Field(String key, int languageSetID, Class<?> classType, int maxLength) {
        this.key = key;
        this.languageSetID = languageSetID;
        this.classType = classType;
        this.maxLength = maxLength;
    }

    private Field(String key, String languageKey, Class<?> classType, int maxLength) {
        this.key = key;
        this.languageKey = languageKey;
        this.classType = classType;
        this.maxLength = maxLength;
    }

    private Field(String key, int languageSetID, Class<?> classType) {
        this.key = key;
        this.languageSetID = languageSetID;
        this.classType = classType;
    }

    private Field(String key, String languageKey, Class<?> classType) {
        this.key = key;
        this.languageKey = languageKey;
        this.classType = classType;
    }

    /**
     * No constant uses this constructor; it fills only type and language key, leaving key null and
     * both numbers at -1.
     */
    private Field(Class<?> classType, String languageKey) {
        this.classType = classType;
        this.languageKey = languageKey;
    }

    private Field(Class<?> classType) {
        this.classType = classType;
    }

    private Field(String key, Class<?> classType) {
        this.key = key;
        this.classType = classType;
    }

    /**
     * get the key in the database or null if no key is set for the field
     * 
     * @return the databasekey
     */
    public String getKey() {
        return key;
    }

    /**
     * get the language set ID of the key in the database or -1 if none is set
     * 
     * @return the languageSetID
     */
    public int getLanguageSetID() {
        return languageSetID;
    }

    /**
     * get the language key of the key in the language pack
     * 
     * @return the language key
     */
    public String getLanguageKey() {
        return languageKey;
    }

    /**
     * get the type the value is stored
     * 
     * @return the meta information type of the value
     */
    public Class<?> getClassType() {
        return classType;
    }

    /**
     * get the maxLength of the database field or -1 if none is set
     * 
     * @return the maxLength
     */
    public int getMaxLength() {
        return maxLength;
    }

    /** Returns string representation of the object
     * 
     * @param value the object to represents
     * @return the representation
     */
    public static String getStringRepresentation(Object value) {
        if (value instanceof User) {
            User usr = (User) value;
            return usr.getUserName();
        }
        if (value instanceof String[]) {
            String[] strArray = (String[]) value;
            StringBuilder b = new StringBuilder();
            // Null array elements are appended as "null"; an empty array gives an empty string.
            for (String p : strArray) {
                if (b.length() > 0) {
                    b.append("; ");
                }
                b.append(p);
            }
            return b.toString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns field by key
     * 
     * @param key the key, like <code>BunID</code>, <code>Deleted</code>,...
     * @param prefix the ticket prefix = TICKETDATA, user prefix = USERDATA,...
     * @return the field
     */
    public static Field valueOfKey(String key, String prefix) {
        for (Field f : values()) {
            if (f.getKey() != null && f.getKey().equals(key)) {
                // The "_" is appended so that a prefix like "USERDATA" cannot match a name that
                // merely begins with those letters.
                if (prefix == null || f.name().startsWith(prefix + "_")) {
                    return f;
                }
            }
        }
        return null;
    }

}
