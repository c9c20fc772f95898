/*
 * Marks a Runnable as an action that each changed ticket collects in its after-write list.
 */
package com.inet.helpdesk.core.ticketmanager.model.operation;

public interface OperationAfterWriteAction extends Runnable {

}
