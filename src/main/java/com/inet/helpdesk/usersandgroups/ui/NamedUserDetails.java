/*
 * Reports named-user license figures to the users and groups statistics as an extra category with
 * a localized title, while the overall maximum is left out (-1). The category is active only when
 * the license grants a positive number of named users.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * {@link StatisticalUserDetails} implementation which returns the number of maximum allowed
 * named user accounts.
 */
public class NamedUserDetails implements StatisticalUserDetails
{

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximumNumber()
    {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAdditionalCategoryTitle()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.namedUserDetails.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxCategoryNumber()
    {
        return HdLicenseObserver.getNamedUserLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCategoryCount()
    {
        // With no named-user licenses (0 or less), 0 is reported without asking for the number of
        // named users.
        return HdLicenseObserver.getNamedUserLicenseCount() <= 0 ? 0 : HdLicenseObserver.getCountOfNamedUsers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive()
    {
        // Uses the same threshold as getCategoryCount, so an inactive category always reports a
        // count of 0.
        return HdLicenseObserver.getNamedUserLicenseCount() > 0;
    }

}
