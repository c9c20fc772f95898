package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 *
 * Wrapper class for ordering {@link IComposedCommand}s according to their {@link TIME} on which they should be executed.
 *
 */
public class JobStructure {

    /**
     * Keys seen for each time slot are used to drop duplicates. Commands whose key is null are
     * never deduplicated.
     */
    private Map<TIME, Set<String>> keys = new HashMap<>();
    private Map<TIME, List<IComposedCommand>> data = new HashMap<>();

    /**
     * Add all {@link IComposedCommand}s of another structure to this structure.
     *
     * @param moreCommands
     *            several commands to add
     */
    public void addAll(JobStructure moreCommands) {
        if (moreCommands == null) {
            return;
        }

        for (Entry<TIME, List<IComposedCommand>> set : moreCommands.data.entrySet()) {
            addCommands(set.getKey(), set.getValue());
        }
    }

    private void addCommands(TIME evalTime, List<IComposedCommand> commands) {
        if (commands == null) {
            return;
        }
        Set<String> keySet = keys.get(evalTime);
        for (IComposedCommand c : commands) {
            String key = c.getCommandKey();
            // Only a first check. The duplicate is skipped again in add(), which also records the
            // key.
            if (key == null || keySet == null || !keySet.contains(key)) {
                add (c);
            }
        }
    }

    /**
     * Add a list of {@link IComposedCommand}s to the structure (See {@link #addAll(JobStructure)}).
     *
     * @param commands
     *            several commands to add
     */
    public void addCommands(List<IComposedCommand> commands) {
        if (commands == null) {
            return;
        }
        for (IComposedCommand command : commands) {
            add(command);
        }
    }

    /**
     * Adds one {@link IComposedCommand} to the structure (See {@link #addAll(JobStructure)}).
     *
     * @param command
     *            the item
     */
    public void add(IComposedCommand command) {
        if (command == null) {
            return;
        }
        TIME evalTime = command.getEvaluationTime();
        // only add it if not already in
        String key = command.getCommandKey();
        // Deduplication is per evaluation time: the same key may appear once in each time slot.
        if (key != null) {
            Set<String> keySet = keys.get(evalTime);
            if (keySet == null) {
                keySet = new HashSet<>();
                keys.put(evalTime, keySet);
            } else {
                if (keySet.contains(key)) {
                    return;
                }
            }
            keySet.add(key);
        }

        List<IComposedCommand> localCommands = data.get(evalTime);
        if (localCommands == null) {
            localCommands = new ArrayList<>();
            data.put(evalTime, localCommands);
        }
        // Insertion order within a time slot is preserved, and that is the order in which the
        // runner executes them.
        localCommands.add(command);
    }

    /**
     * Returns the number of commands that would get executed on this structure up to the corresponding {@link TIME}.
     *
     * @param stopAt
     *            execution time to stop counting at
     * @return number of commands up to (but excluding) the specified execution time
     */
    public int totalSize(TIME stopAt) {
        int size = 0;
        // Counts in TIME declaration order, matching the runner's phases. A null stopAt counts
        // everything.
        for (TIME currentTime : TIME.values()) {
            if (currentTime == stopAt) {
                break;
            }
            List<IComposedCommand> list = data.get(currentTime);
            if (list != null) {
                size += list.size();
            }
        }
        return size;
    }

    /**
     * Retrieve all the commands for this execution {@link TIME}.
     *
     * @param executionTime
     *            to retrieve all commands for
     * @return the {@link List} of commands for this {@link TIME}
     */
    public List<IComposedCommand> get(TIME executionTime) {
        // Returns the live internal list, or null if that time slot has no commands.
        return data.get(executionTime);
    }
}
