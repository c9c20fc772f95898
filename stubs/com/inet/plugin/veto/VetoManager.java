// Stand-in for the platform's com.inet.plugin.veto.VetoManager, written from its callers in this tree.
package com.inet.plugin.veto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

/**
 * Asks the registered {@link VetoPower}s one after the other, lowest type first, and reports the veto that is
 * running. Each finished type is told to the registered {@link ServerPluginManagerListener}s, at the end null.
 */
public class VetoManager
{
    private static final VetoManager INSTANCE = new VetoManager();

    private volatile VetoType        currentType;

    private volatile VetoSemaphore   current;

    private volatile boolean         started;

    /**
     * @return the instance
     */
    public static VetoManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Starts asking the veto powers in a background thread (done by the host once the plug-ins are registered; their init is itself a veto step).
     */
    public synchronized void start()
    {
        if( started ) {
            return;
        }
        started = true;
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<VetoPower> powers = new ArrayList<>( spm.get( VetoPower.class ) );
        powers.sort( Comparator.comparing( VetoPower::getType ) );
        Thread thread = new Thread( () -> {
            for( VetoPower power : powers ) {
                VetoSemaphore semaphore = power.checkForVeto();
                if( semaphore != null ) {
                    currentType = power.getType();
                    current = semaphore;
                    try {
                        semaphore.await();
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
                notifyListeners( spm, power.getType() );
            }
            currentType = null;
            current = null;
            notifyListeners( spm, null );
        }, "VetoManager" );
        thread.setDaemon( true );
        thread.start();
    }

    private static void notifyListeners( ServerPluginManager spm, VetoType type )
    {
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) ) {
            try {
                listener.vetoFinished( type );
            } catch( RuntimeException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return true while a veto is running
     */
    public boolean isCurrentlyVetoed()
    {
        VetoSemaphore semaphore = current;
        return semaphore != null && !semaphore.isCompleted();
    }

    /**
     * @return the status of the running veto or null
     */
    public VetoStatus getCurrentVeto()
    {
        VetoSemaphore semaphore = current;
        return semaphore == null || semaphore.isCompleted() ? null : semaphore.getStatus();
    }

    /**
     * @return the type of the running veto or null
     */
    public VetoType getCurrentType()
    {
        return isCurrentlyVetoed() ? currentType : null;
    }
}
