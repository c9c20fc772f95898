package com.inet.dbupdater.databases.commands;

/**
 * A command that create Procedures or Functions
 *
 *
 */
public interface IFunctionProcCommand extends IComposedCommand {
}
