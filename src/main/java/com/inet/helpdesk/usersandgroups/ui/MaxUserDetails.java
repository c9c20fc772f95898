/*
 * Reports the overall user limit from the help desk license to the users and groups statistics,
 * with no extra category: the title is null, both category numbers are -1, and the detail is
 * always active.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * {@link StatisticalUserDetails} implementation which returns the number of maximum allowed
 * user accounts.
 */
public class MaxUserDetails implements StatisticalUserDetails
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximumNumber()
    {
        // The limit is read from the license observer on each call, not cached here.
        return HdLicenseObserver.getMaxUsers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAdditionalCategoryTitle()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxCategoryNumber()
    {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCategoryCount()
    {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

}
