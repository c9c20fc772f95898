/*
 * Wraps each incoming request so that getLocale reports the language stored for the current user
 * instead of the client's request locale, then passes the wrapper down the filter chain. The
 * locale is worked out again on every getLocale call rather than once when the filter runs, so it
 * follows whichever user account is current at the time of the call.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter the request to set the current locale to the locale of the current user.
 */
public class LocaleFilter implements Filter
{

  @Override
  public void init( FilterConfig filterConfig ) throws ServletException
  {
    // Nothing to do
  }

  @Override
  public void destroy()
  {
    // Nothing to do
  }

  @Override
  public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
      throws IOException, ServletException
  {
    HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper( (HttpServletRequest)request )
    {
      @Override
      public Locale getLocale()
      {
        Locale superLocale = super.getLocale();
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount != null )
        {
          String language = (String)userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
          // A stored language other than the value "xx" takes precedence over the request locale.
          if( !"xx".equals( language ) )
          {
            return new Locale( language );
          }
        }
        // Country and variant are dropped, so a request locale of de_DE becomes plain de.
        if( superLocale != null )
        {
          // reduce the request locale to its language only
          return new Locale( superLocale.getLanguage() );
        }
        // Without a user language or request locale, the JVM default locale is used.
        return Locale.getDefault();
      }
    };
    chain.doFilter( wrapper, response );
  }
}
