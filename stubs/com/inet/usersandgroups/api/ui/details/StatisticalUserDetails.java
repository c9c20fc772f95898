// Stand-in for the platform's com.inet.usersandgroups.api.ui.details.StatisticalUserDetails, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.details;

/**
 * Numbers about the user accounts shown in the users and groups manager (for example licence limits).
 */
public interface StatisticalUserDetails {

    /**
     * @return the most users allowed, or -1 if this detail gives no maximum
     */
    int getMaximumNumber();

    /**
     * @return the title of the category this detail counts, or null
     */
    String getAdditionalCategoryTitle();

    /**
     * @return the most users allowed in the category, or -1
     */
    int getMaxCategoryNumber();

    /**
     * @return the number of users in the category, or -1
     */
    int getCategoryCount();

    /**
     * @return true if the detail is shown
     */
    boolean isActive();
}
