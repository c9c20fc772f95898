package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the sub commands for a BaseComposedCommand.
 * Sub commands returned by addProvider are kept and receive later datasets they accept.
 */
public abstract class BaseComposedCommand implements IComposedCommand
{
    private List<IComposedCommand> subCommands = null;

    public abstract List<IComposedCommand> addProvider( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException;

    /**
     * Order matters: this command gets the dataset first, then the first known sub command that
     * accepts it, and only then a new provider.
     */
    @Override
    public final List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        if( !accepts( element, action ) && subCommands != null )
        {
            for( IComposedCommand command : subCommands )
            {
                // Sub commands are probed with the same action that they then get the dataset with.
                if( command.accepts( element, action ) )
                {
                    return command.addDataset( element, action );
                }
            }
        }
        // This command accepted the dataset, or no sub command did, so it goes to addProvider. Its
        // non-null results are kept so they can take later datasets.
        List<IComposedCommand> commands = addProvider( element, action );
        if( commands == null )
        {
            return null;
        }

        for( IComposedCommand command : commands )
        {
            if( command != null && command instanceof IComposedCommand )
            {
                if( subCommands == null )
                {
                    subCommands = new ArrayList<IComposedCommand>();
                }
                subCommands.add( command );
            }
        }
        return commands;
    }
}
