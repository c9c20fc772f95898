/*
 * Hands out locks on named semaphores: one per ticket bundle ID ("TicketManipulation-" plus the
 * ID) and one shared lock for ticket creation. doOperationOwningAllMontors takes the lock for
 * every listed bundle ID, runs the operation, then closes them all.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TicketManipulatorSync {

    private static final ThreadUtils.Semaphore CREATE_NEW_TICKET = ThreadUtils.getSemaphore("TicketManager_createTicket");

    public static ServerLock getTicketLock(TicketVO ticket) {
        return getTicketLock(ticket.getBundleID());
    }

    public static ServerLock getTicketLock(int bunId) {
        return ThreadUtils.getLock(getTicketSemaphore(bunId));
    }

    /**
     * The annotation marks that null can come back, so callers must check the result before using
     * or closing it.
     */
    @Nullable
    public static ServerLock tryTicketLock(int bunId) {
        return ThreadUtils.tryLock(getTicketSemaphore(bunId));
    }

    private static ThreadUtils.Semaphore getTicketSemaphore(int bunId) {
        return ThreadUtils.getSemaphore("TicketManipulation-" + bunId);
    }

    public static ServerLock getTicketCreationLock() {
        return ThreadUtils.getLock(CREATE_NEW_TICKET);
    }

    /**
     * Synchronized on the class, so only one thread at a time gathers a lock set through this
     * method.
     */
    public synchronized static <T> T doOperationOwningAllMontors(List<Integer> ticketBunIDs, Callable<T> operation) {
        try {
            // An empty ID list runs the operation without taking any lock.
            if(ticketBunIDs.isEmpty()) {
                return operation.call();
            }
            List<ServerLock> locks = ticketBunIDs.stream().map(bunId -> TicketManipulatorSync.getTicketLock(bunId)).collect(Collectors.toList());
            try {
                return operation.call();
            } finally {
                // Runs whether the operation returns or throws, so no lock outlives the call.
                locks.forEach(lock -> lock.close());
            }
        } catch (Exception e)
        {
            // Runtime exceptions propagate unchanged; checked ones come back wrapped in a
            // RuntimeException.
            if(e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }

    }

}
