package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.util.SqlUtilities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * This class is for query parameter of the data store.
 */
@JsonData
public class QueryParameter {

    private String key;

    private String[] values;

    /**
     * Decides in convertToWherePart whether values become number literals with = or IN, or quoted
     * like patterns joined with OR.
     */
    private boolean isNumeric;

    /**
     * Empty constructor.
     */
    private QueryParameter() {
        // This is called when JSon is used to replace the instance
    }

    /**
     * Creates a msql text value parameter for the key
     *
     * @param key the name of the sql text column
     * @param value the value for the column, only a "like" search is useful at the moment
     */
    public QueryParameter(String key, String... value) {
        this.key = key;
        values = value;
    }

    /**
     * Creates a msql text value parameter for the key
     *
     * @param key the name of the sql text column
     * @param isNumber if the field is as number
     * @param value the value for the column, only a "like" search is useful at the moment
     */
    public QueryParameter(String key, boolean isNumber, String... value) {
        // Values are stored as given, so isNumber true with non-number text makes
        // convertToWherePart throw NumberFormatException.
        this(key, value);
        this.isNumeric = isNumber;
    }

    /**
     * Creates a msql numeric parameter for the key
     *
     * @param key the name of the sql numeric column
     * @param value the numeric values for the column
     */
    public QueryParameter(String key, Integer... value) {
        this.key = key;
        this.isNumeric = true;
        // Null or empty input leaves values null, which convertToWherePart skips as no
        // restriction; a null element throws NullPointerException.
        if (value != null && value.length > 0) {
            this.values = new String[value.length];
            for (int i = 0; i < value.length; i++) {
                this.values[i] = value[i].toString();
            }
        }
    }

    /**
     * The query parameter key.
     *
     * @return the key.
     */
    public String getKey() {
        return key;
    }

    /**
     * the query parameter value.
     *
     * @return the value.
     */
    public String[] getValues() {
        return values;
    }

    /**
     * isNumeric is not compared, so a numeric and a text parameter with equal key and values are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QueryParameter)) {
            return false;
        }
        QueryParameter o = (QueryParameter)obj;
        if (key == null ? o.key != null : !key.equals(o.key)) {
            return false;
        }
        return Arrays.equals(values, o.values);
    }

    /**
     * Test if it is a number filter
     *
     * @return true, if it is a number column.
     */
    public boolean isNumeric() {
        return isNumeric;
    }

    /**
     * Convert query parameter to sql where part. Please add the result to the main sql statement and remove all variable
     * parts. The string contains a SQL statement like:
     * <blockquote>
     * <code> AND myTextClumn like '<b>v1</b>' OR myTextClumn like '<b>v2</b>' OR myTextClumn like '<b>v3</b>' AND
     * OtherClumn = <b>o1</b> AND OtherClumn2 IN (o1,o2,o3)</code>
     * </blockquote>
     *
     * @param sqlUtils needed for the Database implementation and when null then no escaping of variables is done!
     * @param parameters the query parameter
     * @return all query parameter in sql syntax
     */
    public static String convertToWherePart(SqlUtilities sqlUtils, QueryParameter...parameters) {
        if (parameters == null || parameters.length == 0) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (QueryParameter param : parameters) {
            if (param.getKey() == null || param.getValues() == null || param.getValues().length == 0) {
                // skip this, because we have no restriction
                continue;
            }
            // Every condition, the first included, starts with AND, so the result must follow an
            // existing WHERE condition.
            b.append(" AND ");
            Serializable[] values = param.getValues();
            if (param.isNumeric()) {
                b.append(numericSqlKey(param.getKey()));
                if (values.length == 1) {
                    // For these three keys a single -1 or null value becomes "is null", and for
                    // BetID a single "0" does too. BetID with "0" gives " AND BetID is null", but
                    // GebId with "0" gives " AND GebId=0".
                    boolean nullableBecauseUser = param.getKey().equalsIgnoreCase("BgrId")
                            || param.getKey().equalsIgnoreCase("GebId")
                            || param.getKey().equalsIgnoreCase("BetID");
                    if (nullableBecauseUser
                            && (("-1".equals(values[0]) || values[0] == null)
                            || ("0".equals(values[0]) && param
                            .getKey()
                            .equalsIgnoreCase(
                                    "BetID")))) {
                        b.append(" is null");
                    } else {
                        b.append('=').append(numericSqlValue(values[0]));
                    }
                } else {
                    // Several numeric values become an IN list; a null value is written as the
                    // literal null inside it.
                    b.append(" IN (");
                    boolean appendComma = false;
                    for (Serializable value : values) {
                        if (appendComma) {
                            b.append(',');
                        } else {
                            appendComma = true;
                        }
                        b.append(numericSqlValue(value));
                    }
                    b.append(')');
                }
            } else {
                // Several text values are wrapped in parentheses so the OR chain binds before the
                // surrounding AND, e.g. " AND (Name like 'a%' OR Name like 'b%')".
                if (values.length > 1) {
                    b.append('(');
                }
                for (int i = 0; i < values.length; i++) {
                    Serializable value = values[i];
                    if (i > 0) {
                        b.append(" OR ");
                    }
                    b.append(param.getKey());
                    if (value != null) {
                        b.append(" like '");
                        if (sqlUtils == null) {
                            b.append(value);
                        } else {
                            sqlUtils.appendSqlString(b, value.toString(), false);
                        }
                        b.append('\'');
                    } else {
                        b.append(" is null");
                    }
                }
                if (values.length > 1) {
                    b.append(')');
                }
            }
        }
        return b.toString();
    }

    /**
     * Returns the value as a plain SQL number literal.
     *
     * @param value the value, may be null
     * @return the number text or "null"
     */
    private static String numericSqlValue(Serializable value) {
        // Trims and parses as BigDecimal, so " 007 " gives "7"; text that is not a number throws
        // NumberFormatException.
        return value == null ? "null" : new BigDecimal(value.toString().trim()).toString();
    }

    /**
     * Returns the key if it is a plain column name.
     *
     * @param key the column name
     * @return the key
     */
    private static String numericSqlKey(String key) {
        // Only word characters and dots are allowed, e.g. "t.BgrId"; any other key throws
        // IllegalArgumentException.
        if (!key.matches("[\\w.]+")) {
            throw new IllegalArgumentException("Invalid column name: " + key);
        }
        return key;
    }

    @Override
    public String toString() {
        return getKey() + "=" + Arrays.toString(getValues());
    }
}
