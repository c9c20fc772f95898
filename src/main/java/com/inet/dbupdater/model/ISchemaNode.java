package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * a helper interface to double some informations from the actual class values by using
 * a {@link com.inet.dbupdater.databases.DatabaseInfos} object 
 * 
 *
 */

public interface ISchemaNode {

    /**
     * Both lookups take the database infos, so results may differ per database.
     */
    public String getSourceName(IDatabaseInfos dbInfos);
    public String getName(IDatabaseInfos dbInfos);
  
}
