package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command can append Datasets
 *
 *
 */
public interface IComposedCommand extends IDatabaseCommand {

    /**
     * Primary index name
     */
    public static final String PRIMARY_KEY = "PRIMARY";

    /**
     * Add a part of the table definition to the command
     *
     * @param element the node
     * @param action to add
     * @return list of new commands
     * @throws SQLException
     */
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException;

    /**
     * Can be used to check if element can be added to this command
     *
     * @param element
     * @param action to add
     * @return true if can be added
     */
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action );

    /**
     * Create a command list of composed commands.
     * 
     * @param baseCommand represents the base command of type IComposedCommand
     * @param element the element to work with
     * @param action the action to perform
     * @return non null list of commands
     * @throws SQLException
     */
    public static List<IComposedCommand> createCommandList( IComposedCommand baseCommand, Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        List<IComposedCommand> commands = new ArrayList<>();
        // The base command is always first, so the returned list is never empty and any
        // sub-commands follow it in the order addDataset produced them.
        commands.add( baseCommand );
        // With a null element or action, addDataset is not called and the list holds only the base
        // command.
        if( element != null && action != null ) {
            List<IComposedCommand> subCommands = baseCommand.addDataset( element, action );
            if( subCommands != null ) {
                commands.addAll( subCommands );
            }
        }
        return commands;
    }

    /**
     * Combine two command lists with null check
     *
     * @param listToAddTo
     * @param listToAdd
     * @return listToAddTo
     */
    public static List<IComposedCommand> addToList( List<IComposedCommand> listToAddTo, List<IComposedCommand> listToAdd ) {
        // A null listToAdd leaves listToAddTo unchanged. listToAddTo itself must not be null.
        if( listToAdd != null ) {
            listToAddTo.addAll( listToAdd );
        }
        return listToAddTo;
    }

    /**
     * Get a string representing this command, built from the lower-cased SQL statement if there is one.
     *
     * @return default string builds from hashcode and classname
     */
    default String getCommandKey() {
        String sql = null;
        try {
            sql = getSqlStatement();
        } catch( Exception e ) {
            LogManager.getLogger( "DB Updater" ).debug( e );
        }
        if( sql == null || sql.isEmpty() ) {
            // Without SQL, the key is the class name plus the identity hash, so separate instances
            // normally get separate keys.
            return this.getClass().getName() + System.identityHashCode( this );
        } else {
            // The key is lower-cased, so statements that differ only in letter case give the same
            // key.
            return sql.toLowerCase();
        }
    }

    /**
     * If this command is futile.
     * 
     * @return false by default
     */
    default public boolean isFutile() {
        return false;
    }
}
