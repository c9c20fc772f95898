/*
 * Variant of ResourceSubViewGrouping under the key myresourceid whose getReadRight answers false
 * for every account; all other behaviour comes from the base class.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Grouping to group the tickets according to my resources
 */
public class MyResourceSubViewGrouping extends ResourceSubViewGrouping
{

    public static final MyResourceSubViewGrouping INSTANCE = new MyResourceSubViewGrouping();
    public static final String KEY = "myresourceid";

    @Override
    public String getKey()
    {
        return KEY;
    }


    @Override
    boolean getReadRight( UserAccount userAccount )
    {
        return false;
    }

}
