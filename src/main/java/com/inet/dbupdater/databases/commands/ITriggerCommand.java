package com.inet.dbupdater.databases.commands;

/**
 * Command used to create a trigger
 *
 *
 */
public interface ITriggerCommand extends IComposedCommand {
}
