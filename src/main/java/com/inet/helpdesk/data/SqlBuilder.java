/*
 * Assembles the tail of an SQL filter over tblUser, tblAuftraege and tblBuendel by appending
 * clauses to a caller-supplied StringBuilder, each clause starting with AND or OR. buildSql drives
 * everything. Free text becomes LIKE tests through addLike and addSqlString. A ticket number
 * expression becomes IN, equality or range tests through getAufIDsql, normalizeInput and
 * getSimpleOrderSQL. Group filters go through appendGroupValue or addResourcesToSql. The instance
 * state is only read while building: dbTyp picks the LIKE form and availableResources is the
 * fallback resource list.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import srv.controller.ticket.Auftrag;

public class SqlBuilder {
    /**
     * Join modes for addLike: SIMPLE_OR prefixes OR, SIMPLE_AND prefixes AND for a lone clause,
     * and ONE_OF prefixes AND plus an opening parenthesis that buildSql later closes with ') '.
     */
    public static final int SIMPLE_OR = 0;
    public static final int SIMPLE_AND = 1;
    public static final int ONE_OF = 2;

    /**
     * Milliseconds per day
     */
    public static final long MILLIS_PER_DAY = 86400000;
    /**
     * Only the value 3 makes addLike compare LOWER(column) with LOWER(pattern); every other value
     * emits a plain LIKE.
     */
    private int dbTyp = 0;
    /**
     * Fallback resource list, read only when the first group is the resource field with value -1;
     * null then adds no resource clause.
     */
    private int[] availableResources;

    public SqlBuilder(int dbTyp, int[] availableResources) {
        this.dbTyp = dbTyp;
        this.availableResources = availableResources;
    }

    protected void setDbTyp(int dbTyp) {
        this.dbTyp = dbTyp;
    }

    /**
     * Appends every filter clause to buf and returns searchIn with bit 1, 2 or 4 set for request,
     * subject or comment searching; those bits steer the OR/AND choice below but produce no SQL
     * here. Pass -1 for ticketOwnerId or classificationID, null for dates or groupIds, and 0 for a
     * group type to skip that filter.
     */
    public int buildSql( int searchIn, int firstGroupType, String firstGroupValue, int secondGroupType, String secondGroupValue, StringBuilder buf, String searchText, boolean searchInRequest, boolean searchInSubject, boolean searchInComment, boolean searchInEmailAddress, boolean searchInNachname, boolean searchInTicketID, int ticketOwnerId, int statusID, int classificationID, Date from, Date to, int[] groupIds ) {
        // A null or whitespace-only text disables the email, surname and ticket ID clauses.
        searchText = searchText == null ? "" : searchText.trim();

        if (searchInRequest) {
            searchIn |= 1;
        }
        if (searchInSubject) {
            searchIn |= 2;
        }
        if (searchInComment) {
            searchIn |= 4;
        }

        // caseCounter counts clauses in the current OR group. It starts at 1 when a searchIn bit
        // is set, so every text clause below is joined with OR. Otherwise it starts at 0, and the
        // first clause decides between a lone AND clause and an opened AND ( group.
        int caseCounter = (searchIn == 0 ? 0 : 1);
        if (searchText.length() > 0) {
            if (searchInEmailAddress) {
                int typ = 0;
                if (caseCounter == 0) {
                    // Example with searchIn 0: email alone gives 'AND tblUser.Email LIKE ...',
                    // while email plus surname gives 'AND (tblUser.Email LIKE ... OR
                    // tblUser.Nachname LIKE ...', which is closed further down by ') '.
                    typ = (!searchInNachname && !searchInTicketID) ? SIMPLE_AND : ONE_OF;
                }
                caseCounter++;
                addLike(buf, "tblUser.Email", searchText, typ);
            }
            if (searchInNachname) {
                int typ = 0;
                if (caseCounter == 0) {
                    // The surname clause comes first only when email is not searched, and it opens
                    // a group only if a ticket ID clause may follow.
                    typ = searchInTicketID ? ONE_OF : SIMPLE_AND;
                }
                caseCounter++;
                addLike(buf, "tblUser.Nachname", searchText, typ);
            }
            if (searchInTicketID) {
                caseCounter++;
                // Passing caseCounter > 1 makes the ticket-ID clause start with OR and close the
                // group; an unusable input yields "" and the count is taken back unless that would
                // leave a group opened above without its closing parenthesis.
                String success = getAufIDsql(searchText, caseCounter > 1);
                if (success.length() > 0) {
                    buf.append(success);
                } else if (searchIn != 0 || caseCounter != 2) {
                    caseCounter--;
                }
            }
        }
        // Two or more clauses mean an OR group is open, so it is closed here; a single clause only
        // gets a separating space.
        if (caseCounter > 1) { // own sql block
            buf.append(") ");
        } else if (caseCounter > 0) {
            buf.append(" ");
        }

        if (ticketOwnerId > -1) {
            buf.append("AND tblUser.UsrID = ").append(ticketOwnerId).append(' ');
        }

        if (classificationID > -1) {
            buf.append("AND tblAuftraege.KlaID = ").append(classificationID).append(' ');
        }

        // The end date is moved one day forward, so the comparisons below still take in rows dated
        // on the chosen last day.
        if (to != null) {
            to.setTime(to.getTime());
            to = new Date(to.getTime() + SqlBuilder.MILLIS_PER_DAY);
        }

        // Both bounds: a row matches when either tblBuendel.BearbeitungsDatum or
        // tblBuendel.AnfrageDatum lies between from and the day after to, written as JDBC {d
        // 'yyyy-MM-dd'} date escapes.
        if (from != null && to != null) {
            // add dateranges into FilterQuery
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // add the SQL

            buf.append("AND ((tblBuendel.BearbeitungsDatum Between {d '").append(df.format(from)).append("'} AND {d '").append(df.format(to)).append("'})" + " OR (tblBuendel.AnfrageDatum Between {d '")
                    .append(df.format(from)).append("'} AND {d '").append(df.format(to)).append("'})) ");

        } else if (to != null) {
            //Only 'To' date was chosen
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Only an end date: strictly before the day after to, so the chosen day itself is
            // still included.
            buf.append("AND (tblBuendel.BearbeitungsDatum < {d '").append(df.format(to)).append("'} OR tblBuendel.AnfrageDatum < {d '").append(df.format(to)).append("'}) ");

        } else if (from != null) {
            //Only 'From' date was chosen
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Only a start date: strictly after the from day, compared as a date.
            buf.append("AND (tblBuendel.BearbeitungsDatum > {d '").append(df.format(from)).append("'} OR tblBuendel.AnfrageDatum > {d '").append(df.format(from)).append("'}) ");
        }

        // groupIds {3, 7} becomes 'AND tblUser.BgrID IN (3,7) '; null or an empty array adds
        // nothing.
        if(groupIds != null && groupIds.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int gid : groupIds) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(gid + "");
            }
            buf.append("AND tblUser.BgrID IN (").append(sb.toString()).append(") ");
        }
        // Status values above 99 select that exact status. Otherwise an empty buf, meaning nothing
        // has been appended so far, gets 'AND 0 = 1', which matches no row. With text in buf, a
        // non-zero value limits to statuses above 99, and 0 adds no status clause.
        if (statusID > 99) {
            buf.append("AND tblBuendel.Status = ").append(statusID).append(' ');
        } else {
            if (buf.length() == 0) { //no own category and no search
                buf.append("AND 0 = 1 ");
            } else if (statusID != 0) {
                buf.append("AND tblBuendel.Status > 99 ");
            }
        }

        // The resource group value goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of this method; the value -1 means use availableResources.
        if (firstGroupType == Auftrag.Field.RESOURCE.ordinal()) {
            int firstGroupNumber = Integer.parseInt(firstGroupValue);
            addResourcesToSql(firstGroupNumber, availableResources, buf);
        } else if (firstGroupType > 0) {
            // Other group types index Auftrag.Field.values() by ordinal and compare that field's
            // key column with the group value.
            buf.append("AND ").append(Auftrag.Field.values()[firstGroupType].getKeyColumn()).append(" = ");
            appendGroupValue(buf, firstGroupValue);
            buf.append(' ');
        }
        // The second group has no resource special case and is always an equality on the key
        // column.
        if (secondGroupType > 0) {
            buf.append("AND ").append(Auftrag.Field.values()[secondGroupType].getKeyColumn()).append(" = ");
            appendGroupValue(buf, secondGroupValue);
            buf.append(' ');
        }
        return searchIn;
    }

    /**
     * Numbers are written unquoted after trimming, e.g. ' 42 ' gives 42. Anything else is quoted
     * with its single quotes doubled, e.g. O'Neil gives 'O''Neil', and null becomes the SQL
     * keyword NULL.
     */
    private static void appendGroupValue(StringBuilder buf, String value) {
        if (value == null) {
            buf.append("NULL");
            return;
        }
        try {
            buf.append(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            buf.append('\'').append(value.replace("'", "''")).append('\'');
        }
    }

    /**
     * A resource other than -1 is used as is. With -1, a one-element list gives an equality and a
     * longer list an IN list such as 'IN (2, 5) '; a null list adds nothing.
     */
    private static void addResourcesToSql(int resource, int[] availableResources, StringBuilder buf) {
        if (resource != -1) {
            // resource filter
            buf.append("AND tblAuftraege.ResID = ").append(resource).append(' ');
        } else if (availableResources != null) {
            if (availableResources.length == 1) {
                buf.append("AND tblAuftraege.ResID = ").append(availableResources[0]).append(' ');
            } else {
                buf.append("AND tblAuftraege.ResID IN (");
                for (int i = 0; i < availableResources.length; i++) {
                    if (i > 0) {
                        buf.append(", ");
                    }
                    buf.append(availableResources[i]);
                }
                buf.append(") ");
            }

        }
    }

    /**
     * Writes one pattern test for fieldName, preceded by the connector chosen by typ. A SIMPLE_OR
     * clause gets a leading space when buf already holds text, and only the non-zero modes get a
     * trailing space.
     */
    private void addLike(StringBuilder buf, String fieldName, String sqlText, int typ) {
        if (typ == SqlBuilder.SIMPLE_OR) { // simple sql OR
            buf.append(buf.length() > 0 ? " OR " : "OR "); // simple add to SQL     
        } else if (typ == SIMPLE_AND) { // simple sql AND
            buf.append("AND ");
        } else if (typ == ONE_OF) { // sql AND with opening parenthesis
            buf.append("AND (");
        }

        // With dbTyp 3 both the column and the pattern are lowered, so the pattern 'Smith*' also
        // matches 'smithers'.
        if (dbTyp == 3) {
            // case insensitive search
            buf.append("LOWER(").append(fieldName).append(") Like LOWER('");
            addSqlString(buf, sqlText);
            buf.append("')");
        } else {
            buf.append(fieldName).append(" LIKE '");
            addSqlString(buf, sqlText);
            buf.append("'");
        }
        // '|' is the escape character, which is why addSqlString doubles every literal '|'.
        buf.append(" ESCAPE '|'");
        if (typ != 0) {
            buf.append(' ');
        }
    }

    /**
     * Translates user wildcards into SQL ones, so 'a*b?' becomes 'a%b_'. Single quotes are doubled
     * to stay inside the literal, and '|' is doubled to match the ESCAPE character. A '%' or '_'
     * typed by the user is copied unchanged and so acts as a wildcard too.
     */
    private void addSqlString(StringBuilder buf, String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            case '?':
                buf.append('_');
                break; // one character
            case '*':
                buf.append('%');
                break; // many characters
            case '\'':
                buf.append("''");
                break; // SQL ecsape
            case '|':
                buf.append("||");
                break; // Wildcard escape
            default:
                buf.append(ch);
                break; // normal char
            }
        }
    }

    /** Wandelt einen Nutzereingabe in das Format 321,215,... um
     */
    private String normalizeInput(String eingabe) {
        // Keeps digits and one separator between numbers. Dots are dropped; '-' and ',' are kept
        // right after a digit; any run of spaces or other characters between two digits becomes
        // ','. Examples: '1.234' gives '1234', '12 15' and '12a13' give '12,15' and '12,13',
        // '12--15' gives '12-15', '-5' gives '5', and text without digits gives an empty string.
        StringBuffer testBuf = new StringBuffer();
        // syntaxZeichen is true while nothing or a separator was kept last, which blocks a second
        // separator; missingSyntaxZeichen records skipped characters, so the next digit after a
        // number is preceded by a comma.
        boolean syntaxZeichen = true;
        boolean missingSyntaxZeichen = false;

        for (int i = 0; i < eingabe.length(); i++) {
            char ch = eingabe.charAt(i);
            if (ch == '.') {
                // ignore
            } else if (testBuf.length() > 0 && (ch == ' ' || ch == ',' || ch == '-') && syntaxZeichen == false) {
                if (ch == ' ') {
                    missingSyntaxZeichen = true;
                } else {
                    syntaxZeichen = true;
                    missingSyntaxZeichen = false;
                    testBuf.append(ch);
                }
            } else if (ch < '0' || ch > '9') {
                missingSyntaxZeichen = true;
            } else {
                if (missingSyntaxZeichen && !syntaxZeichen && testBuf.length() > 0) {
                    testBuf.append(',');
                }
                missingSyntaxZeichen = false;
                testBuf.append(ch);
                syntaxZeichen = false;
            }
        }
        // A trailing comma is removed, e.g. '5,' gives '5'; a trailing '-' stays and is handled by
        // the range branch of getAufIDsql.
        if (testBuf.length() > 0 && testBuf.charAt(testBuf.length() - 1) == ',') {
            testBuf.setLength(testBuf.length() - 1);
        }
        return (testBuf.toString().trim());
    }

    /**
     * Liefert SQL-Auftragssuche nach einer einfachen Reihe von Auftragsnummern
     */
    private String getSimpleOrderSQL(String ret, boolean firstCondition) {
        // Wraps an already normalized list such as '3,7' into 'AND tblAuftraege.AufID IN(3,7)', or
        // into an OR clause when firstCondition is set.
        if (firstCondition) {
            ret = "OR tblAuftraege.AufID IN(" + ret + ")";
        } else {
            ret = "AND tblAuftraege.AufID IN(" + ret + ")";
        }
        return ret;
    }

    // Gibt SQL mit Auftragsnummern zurueck
    private String getAufIDsql(String eingabe, boolean firstCondition) {
        // Returns an empty string when no digits survive normalization, and buildSql treats that
        // as no ticket ID clause.
        eingabe = normalizeInput(eingabe);
        if (eingabe.length() == 0) {
            return eingabe;
        }

        String ret = null;
        try {
            if (eingabe.indexOf(',') > -1 && eingabe.indexOf('-') == -1) // Only comma separated numbers 
            {
                return getSimpleOrderSQL(eingabe, firstCondition);
            } else if (eingabe.indexOf(',') > -1 && eingabe.indexOf('-') != -1) // Comma separated numbers and ranges
            {
                // Example '1,5-9,12': the single numbers 1 and 12 go into ret and '5-9' into
                // bereiche, giving 'AND (tblAuftraege.AufID IN(1,12) OR (tblAuftraege.AufID >= 5
                // AND tblAuftraege.AufID <= 9))'.
                Vector<String> bereiche = new Vector<String>();
                StringTokenizer st = new StringTokenizer(eingabe, ",");
                String teil = "";
                while (st.hasMoreTokens()) {
                    teil = st.nextToken();
                    if (ret == null && teil.indexOf('-') == -1) {
                        ret = teil;
                    } else if (teil.indexOf('-') == -1) {
                        ret += "," + teil;
                    } else {
                        bereiche.addElement(teil);
                    }
                }
                // With ranges only, e.g. '1-3,7-9', the group starts directly with the first range
                // test.
                if (ret == null) {
                    if (firstCondition) {
                        ret = "OR (";
                    } else {
                        ret = "AND (";
                    }
                } else {
                    if (firstCondition) {
                        ret = "OR (tblAuftraege.AufID IN(" + ret + ") OR ";
                    } else {
                        ret = "AND (tblAuftraege.AufID IN(" + ret + ") OR ";
                    }
                }
                // Bereichsauftraege anbauen
                for (int i = 0; i < bereiche.size(); i++) {
                    teil = bereiche.elementAt(i);
                    if (i == 0) {
                        ret += "(tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-')) + " AND tblAuftraege.AufID <= " + teil.substring(teil.indexOf('-') + 1) + ")";
                    } else {
                        ret += " OR (tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-')) + " AND tblAuftraege.AufID <= " + teil.substring(teil.indexOf('-') + 1) + ")";
                    }
                }
                // Closes the parenthesis opened above; the caller closes its own group.
                ret += ")";
            } else if (eingabe.indexOf('-') > -1) // Nur Bereichssuche
            {
                // Range only: '12-15' gives 'AufID >= 12 AND AufID <= 15', and '12-' tests the
                // single number 12, because an empty right side copies the left one.
                String leftExpression = eingabe.substring(0, eingabe.indexOf('-'));
                String rightExpression = eingabe.substring(eingabe.indexOf('-') + 1);
                if (rightExpression.length() == 0) {
                    rightExpression = leftExpression;
                }
                if (leftExpression.length() > 0) {
                    if (firstCondition) {
                        ret = "OR tblAuftraege.AufID >= " + leftExpression + " AND tblAuftraege.AufID <= " + rightExpression;
                    } else {
                        ret = "AND tblAuftraege.AufID >= " + leftExpression + " AND tblAuftraege.AufID <= " + rightExpression;
                    }
                }
            } else if (eingabe.indexOf(' ') > -1) {
                boolean gotNumber = false;
                StringBuffer buf;
                if (firstCondition) {
                    buf = new StringBuffer("OR tblAuftraege.AufID IN(");
                } else {
                    buf = new StringBuffer("AND tblAuftraege.AufID IN(");
                }
                for (int i = 0; i < eingabe.length(); i++) {
                    char ch = eingabe.charAt(i);
                    if (ch > '/' && ch < ':') // is 0..9
                    {
                        gotNumber = true;
                    } else if (gotNumber) {
                        if (ch == ' ') {
                            ch = ',';
                        }
                        gotNumber = false;
                    }
                    buf.append(ch);
                }
                buf.append(')');
                if (firstCondition) {
                    buf.append(')');
                }
                ret = buf.toString();
            } else // Nur Einzelsuche
            {
                // A single number such as '42' becomes 'AND tblAuftraege.AufID = 42', or the OR
                // form.
                if (firstCondition) {
                    ret = "OR tblAuftraege.AufID = " + eingabe + "";
                } else {
                    ret = "AND tblAuftraege.AufID = " + eingabe + "";
                }
            }
            return ret;
        } catch (Throwable e) {
            HDLogger.error(e);
            return "";
        }

    }

}
