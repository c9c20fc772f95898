/*
 * Compares the tables of the model's diff source with those of its diff target. Only on MySQL, it
 * queues one MySQLSetInnoDBCommand for each table that exists on both sides but whose source
 * definition does not have engine "innodb". null is returned when either side of the diff is
 * missing, when the DBMS type name is not "MySQL", or when no table needs a command. Callers
 * therefore see null, never an empty structure.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.MySQLSetInnoDBCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prepares existing tables before the update; on MySQL, creates commands that switch existing tables to InnoDB.
 */
public class JobPrepareTables implements IJob {

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.database ) {
            throw new IllegalArgumentException( "The " + JobPrepareTables.class.getSimpleName() + " can be used only for databases!" );
        }

        Node sourceNode = model.getDiffSource();
        Node current = model.getDiffTarget();
        if( sourceNode == null || current == null ) {
            return null;
        }
        // The DBMS type name must equal "MySQL" exactly; any other value, including null, skips
        // the job.
        if( !"MySQL".equals( targetCon.getDBMSTypeName() ) ) { // only MySQL is handled
            return null;
        }
        Map<String, Node> sourceTable = new HashMap<>();
        // Table names are lowercased as map keys, so matching is case-insensitive. For example,
        // "Users" in the source and "USERS" in the target both become "users". If two tables on
        // one side differ only in case, the later one replaces the earlier.
        sourceNode.getChildren( NodeFactory.TAG.table ).forEach( t -> sourceTable.put( t.getParameter( "name" ).toLowerCase(), t ) );
        Map<String, Node> currentTable = new HashMap<>();
        current.getChildren( NodeFactory.TAG.table ).forEach( t -> currentTable.put( t.getParameter( "name" ).toLowerCase(), t ) );
        List<IComposedCommand> commands = new ArrayList<>();
        for( Map.Entry<String, Node> e : sourceTable.entrySet() ) {
            // Tables that exist only in the source are skipped here; this job only touches tables
            // that already exist.
            if( !currentTable.containsKey( e.getKey() ) ) {
                continue;
            }
            // The source's engine parameter is compared exactly with lowercase "innodb". Only that
            // value, or a table missing from the target, prevents a command.
            if( "innodb".equals( e.getValue().getParameter( "engine" ) ) ) {
                continue;
            }
            // The command is built with the target's table node, not the source's.
            commands.add( new MySQLSetInnoDBCommand( targetCon, currentTable.get( e.getKey() ) ) );
        }

        if( commands.size() > 0 ) {
            JobStructure structure = new JobStructure();
            structure.addCommands( commands );
            return structure;
        }
        return null;
    }
}
