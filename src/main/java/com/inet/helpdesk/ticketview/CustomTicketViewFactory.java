/*
 * Adapts a custom view definition to the ticket view factory interface, passing ID, display name
 * and description straight through from the definition. The constructor looks up an optional
 * subview grouping from the plugin manager, but only when the current user may use the
 * definition's grouping key. createSearchCommand builds the definition's own command under the
 * requested locale and puts the parent view's search terms in front of it. The parent is taken
 * from the view tree, or is the global search when no parent ID is set. If a grouping was
 * resolved, the command is then marked with it.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Wrapper-Implementation fuer eine benutzerdefinierte Ansicht in der
 * Ticketliste.
 */
class CustomTicketViewFactory implements TicketViewFactory {

  private final CustomTicketViewDefinition viewDef;

  private final TicketViewTree             tree;

  private SubViewGroupingDefinition        subViewGrouping;

  CustomTicketViewFactory( @Nonnull CustomTicketViewDefinition viewDef, @Nonnull TicketViewTree tree )
  {
    this.viewDef = viewDef;
    this.tree = tree;

    String subViewGroupingKey = viewDef.getSubViewGroupingKey();
    // The grouping is used only if the current user is a supporter, or the key is a field visible
    // to end users, or the key is "supervisor" and the user supervises at least one group; in
    // every other case subViewGrouping stays null.
    if( subViewGroupingKey != null ) {
      // check if access is granted
      if( HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount())
          || Tickets.getFieldIdsVisibleForEnduser().contains( subViewGroupingKey )
          || ("supervisor".equals( subViewGroupingKey )
              && !UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor( UserManager.getInstance().getCurrentUserAccountID() )
                                    .isEmpty()) ) {
        // An IllegalStateException from the plugin lookup is ignored, so the view still works but
        // has no subview grouping.
        try {
          subViewGrouping = ServerPluginManager.getInstance().getSingleInstanceByName( SubViewGroupingDefinition.class,
                                                                                      subViewGroupingKey,
                                                                                      false );
        } catch( IllegalStateException ignore ) {
        }
      }
    }
  }

  @Override
  public String getID()
  {
    return viewDef.getID();
  }

  @Override
  public String getDisplayName()
  {
    return viewDef.getDisplayName();
  }

  @Override
  public String getDescription()
  {
    return viewDef.getDescription();
  }

  /**
   * Any configured grouping key, even one that did not resolve to a grouping, makes the view's own
   * display name the category, so its subcategories are grouped under this view.
   */
  @Override
  public String getCategoryKey()
  {
    // use individual category name for all subcategories
    return subViewGrouping != null || viewDef.getSubViewGroupingKey() != null ? viewDef.getDisplayName()
                                                                             : viewDef.getCategoryKey();
  }

  @Override
  public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
  {
    // construct: parent's search command + my own search command
    Locale oldLocale = ClientLocale.getThreadLocale();
    // The definition builds its command in the caller's locale; the previous thread locale is put
    // back right afterwards.
    ClientLocale.setThreadLocale( locale );
    SearchCommand command = viewDef.createSearchCommand();
    ClientLocale.setThreadLocale( oldLocale );
    SearchCommand parentCmd;
    String parentId = viewDef.getParentID();
    // Without a parent ID the global search is the root, so a top-level view is filtered only by
    // its own terms plus the global ones.
    TicketViewSearchCommandFactory parent = parentId != null ? tree.getTicketViewSearchFactory( parentId )
                                                             : GlobalSearchViewDefinition.INSTANCE;
    // A parent ID that the tree cannot resolve makes this view return no command at all.
    if( parent == null ) {
      return null;
    }
    try {
      parentCmd = parent.createSearchCommand( accountID, locale, searchEngine );
      // A parent that yields no command also makes this view yield none, so the null carries down
      // the hierarchy.
      if( parentCmd == null ) {
        return null;
      }
    } catch( Throwable t ) {
      // never allow an exception in parent hierarchy to break whole ticket view
      // hierarchy
      HDLogger.error( t );
      // After any failure in the parent chain, the global search command is used as the parent
      // instead.
      parentCmd = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, searchEngine );
    }
    // Inserting at index 0 puts the parent's terms before this view's own terms, so the child view
    // can only narrow its parent's result.
    command.getSearchExpression().addAll( 0, parentCmd.getSearchExpression() );
    if( subViewGrouping != null ) {
      // mark command as a subview command
      subViewGrouping.appendMarker( command );
    }
    return command;
  }

  @Override
  public SubViewGroupingDefinition getSubViewGrouping()
  {
    return subViewGrouping;
  }

  @Nonnull
  public CustomTicketViewDefinition getCustomView()
  {
    return viewDef;
  }
}
