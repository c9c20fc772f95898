// Stand-in for the platform's com.inet.plugin.veto.VetoPower, written from its callers in this tree.
package com.inet.plugin.veto;

/**
 * Something that can hold back the server until it is ready.
 */
public interface VetoPower
{
    /**
     * @return the type of the veto
     */
    VetoType getType();

    /**
     * Asked once by the veto manager when it is the turn of this type.
     * @return the running veto or null if there is none
     */
    VetoSemaphore checkForVeto();
}
