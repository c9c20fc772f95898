package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

/**
 * Represents a condition for filtering the user result list.<br>
 * Example for filtering the users not-including location 'loc1': <br>
 * <code>UserListFilterCondition(FilterConditionField.Location, FilterConditionOperator.isNotEqual, "loc1")</code>
 */
@JsonData
public class UserListFilterCondition {
    // registered rpc types
    @JsonData
    public enum FilterConditionField {
        SearchText, EmailUser, EmailAddress, Location, Resource, Group, TouchedTicket, UserField, Supporter, Permission
    }

    // not a rpc type
    public enum FilterConditionOperator {
        isEqual, startsWith, isNotEqual
    }

    private FilterConditionField operand1;
    private FilterConditionOperator filterOperator;
    private String operand2;
    /**
     * Only meaningful when operand1 is UserField. It holds the internal user field name and is set
     * apart from the constructor.
     */
    private String tag;

    private UserListFilterCondition() {

    }

    /**
     * @param operand1
     *        the search field to include the condition.
     * @param filterOperator
     *        the comparison operator for the condition.
     * @param operand2
     *        the search text
     */
    public UserListFilterCondition(FilterConditionField operand1, final FilterConditionOperator filterOperator,
            final String operand2) {
        // None of the values is checked. For example, Location with isNotEqual and "loc1" excludes
        // users at location loc1.
        this.operand1 = operand1;
        this.filterOperator = filterOperator;
        this.operand2 = operand2;
    }

    /**
     *
     * @return the operand1 (tag)
     */
    public FilterConditionField getOperand1() {
        return operand1;
    }

    /**
     *
     * @return the filter operator
     */
    public FilterConditionOperator getFilterOperator() {
        return filterOperator;
    }

    /**
     *
     * @return the operand2 (search text)
     */
    public String getOperand2() {
        return operand2;
    }

    /**
     * set the name of the internal user field if {@link #operand1} is {@link FilterConditionField#UserField}
     *
     * @param tag the tag
     */
    public void setOperand1FieldName(String tag) {
        this.tag = tag;
    }

    /**
     * get the name of the internal user field if {@link #operand1} is {@link FilterConditionField#UserField}
     *
     * @return the filter tag
     */
    public String getOperand1FieldName() {
        return tag;
    }
}
