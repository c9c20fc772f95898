/*
 * Empty class marked as internal API; it declares no members.
 */
package com.inet.helpdesk;

import com.inet.annotations.InternalApi;

@InternalApi
public class HelpDeskServer
{
}
