// Stand-in for the platform's com.inet.search.veto.SearchIndexVetoPower, written from its callers in this tree.
package com.inet.search.veto;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

/**
 * Holds the start-up until the indexes registered at a {@link SearchIndexVeto} are built. The host registers it as a
 * {@link VetoPower}.
 */
public class SearchIndexVetoPower implements VetoPower {

    /** The type of this veto: after the server's own start, before the ticket index. */
    public static final VetoType TYPE = new VetoType( "searchindex", 500 );

    private static final I18nMessages MSG = new I18nMessages( "com.inet.search.veto.LanguageResources", SearchIndexVetoPower.class );

    private final SearchIndexVeto veto;

    /**
     * @param veto the indexes to wait for
     */
    public SearchIndexVetoPower( SearchIndexVeto veto ) {
        this.veto = veto;
    }

    @Override
    public VetoType getType() {
        return TYPE;
    }

    @Override
    public VetoSemaphore checkForVeto() {
        if( veto.getRunningCount() == 0 ) {
            return null;
        }
        VetoSemaphore semaphore = new VetoSemaphore( MSG );
        semaphore.setStatusMessage( "searchIndexBuilding" );
        semaphore.setStatusPercentage( 0 );
        Thread thread = new Thread( () -> {
            try {
                veto.awaitIndexes();
                semaphore.setStatusPercentage( 100 );
                semaphore.complete( null );
            } catch( InterruptedException e ) {
                semaphore.complete( e );
            }
        }, "Search Index Veto" );
        thread.setDaemon( true );
        thread.start();
        return semaphore;
    }
}
