package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Interface for patcher which apply changes for the DBMS conversion process on a node.
 *
 */
public interface IPatcherModul
{
    /**
     * Patch the node to apply changes to make it work for a second database.<br>
     * Note: the modification does apply to all nodes which are child in the given node, so you don't
     * need to write an loop to scan it. But you can in case you want to find a local context.<br>
     * Note: the method will be called first to check all tables and other nodes and the same modul
     * instance will be used to modify all top level nodes which does share the same typ as used by
     * the DBMS (compare anme and semicolon state). Replacements which does change the soruce of the
     * node must apply in all found nodes with the same name.
     * 
     * @param node is the node which may be changed.
     * @param dbReference is a reference to the dbms
     * @return the new node or the same
     */
    public Node patchNode( Node node, IDatabaseInfos dbReference );

    /** Clean up the parser links of this modul before the modul is removed in a DBUpdater re-run. */
    public void clean();
}
