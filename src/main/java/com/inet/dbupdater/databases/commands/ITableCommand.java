package com.inet.dbupdater.databases.commands;

/**
 * A command that is responsible for table tasks
 *
 *
 */
public interface ITableCommand extends IComposedCommand {

}
