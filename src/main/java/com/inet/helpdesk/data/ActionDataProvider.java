/*
 * Converts the ActionManager's ActionVO records into Action model objects through static lookups,
 * and derives from a fixed set of action ids the status ids that count as unseen. Every method
 * asks the ActionManager again, and nothing is cached in this class.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ActionDataProvider {

    // ids of the actions whose states count as "unseen"
    private static final Set<Integer> UNSEEN_ACTIONS = new HashSet<Integer>() { {
            // Double-brace initialisation: an anonymous HashSet subclass whose instance
            // initialiser adds these ids once when the class loads.
            add(5);
            add(-9);
            add(-23);
            add(-12);
            add(8);
    } };

    private ActionDataProvider() {
        // prevent instantiation
    }

    private static Action toAction(ActionVO vo) {
        // An id the manager does not know comes back as null and is passed on as null instead of
        // raising an error.
        return vo != null ? new Action //
                (vo.getId(), vo.getDisplayValue(), vo.getStatusID(), vo.isHidden(), vo.isInternal(), vo.isDeleted(), vo.getSpecial()) : null;
    }

    public static Action getAction(int aktID) {
        return toAction(ActionManager.getInstance().get(aktID));
    }

    public static ArrayList<Action> getAllActions() {
        return new ArrayList<>(ActionManager.getInstance().getAll(false).stream() //
                .map(ActionDataProvider::toAction) //
                .collect(Collectors.toList()));
    }

    // return the states, which by default should be treated as "unseen"
    public static int[] getUnseenStates() {
        // Several listed actions may share one status, so distinct keeps each status id once;
        // listed ids the manager does not return add nothing, so the array may be empty.
        return ActionManager.getInstance().getAll(true).stream() //
                .filter(a -> UNSEEN_ACTIONS.contains(a.getId())) //
                .mapToInt(a -> a.getStatusID()) //
                .distinct() //
                .toArray();
    }

}
