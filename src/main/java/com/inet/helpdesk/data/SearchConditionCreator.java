/*
 * Turns user-list filter conditions into search conditions, producing one or no output for each
 * input, in input order. The isEqual operator maps to Equals and every other operator maps to
 * StartsWith. Location maps to the location display-name field, and UserField uses the condition's
 * own field name. Several kinds are dropped, and any other kind falls to the default branch. A
 * null list yields an empty list.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition.FilterConditionField;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition.FilterConditionOperator;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.List;

public class SearchConditionCreator {

    public ArrayList<SearchCondition> createSearchTermsFrom( List<UserListFilterCondition> conditions ) {
        ArrayList<SearchCondition> result = new ArrayList<>();
        // A null input is treated like an empty list rather than rejected.
        if (conditions == null) {
            return result;
        }
        for (UserListFilterCondition cond : conditions) {
            FilterConditionOperator operator = cond.getFilterOperator();
            FilterConditionField operand1 = cond.getOperand1();

            final SearchTermOperator searchOp;
            // For example, isEqual with operand "Ber" searches for exact "Ber"; any other operator
            // searches for values starting with "Ber".
            switch (operator) {
                case isEqual:
                    searchOp = SearchTermOperator.Equals;
                    break;
                default:
                    searchOp = SearchTermOperator.StartsWith;
            }
            String operand1Name = null;
            switch( operand1 ) {
                case Location:
                    operand1Name = Field.USERDATA_LOCATION_DISPLAYNAME.name();
                    result.add(new SearchCondition(operand1Name, searchOp, cond.getOperand2()));
                    // continue moves to the next condition, so the default branch below is never
                    // reached for this case.
                    continue;
                // The kinds from here to TouchedTicket add no search condition and are silently
                // skipped.
                case EmailUser:
                    //Intentionally empty
                    continue;
                case UserField:
                    String fieldName = cond.getOperand1FieldName();
                    // The field name comes from the condition itself, not from the Field enum.
                    SearchCondition c = new SearchCondition( fieldName, searchOp, cond.getOperand2() );
                    result.add(c);
                    continue;
                case Supporter:
                    //Intentionally empty
                    continue;
                case Group:
                    //Intentionally empty
                    continue;
                case Permission:
                    //Intentionally empty
                    continue;
                case Resource:
                    //Intentionally empty
                    continue;
                case EmailAddress:
                    //Intentionally empty
                    continue;
                case TouchedTicket:
                    //Intentionally empty
                    continue;
                default:
                    SearchCondition c1 = new SearchCondition(operand1Name, searchOp, cond.getOperand2());
                    result.add(c1);
            }
        }
        return result;
    }

}
