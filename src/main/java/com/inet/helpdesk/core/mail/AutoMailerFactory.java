/*
 * Supplies AutoMailer instances through create, for callers to configure and then send.
 */
package com.inet.helpdesk.core.mail;

public interface AutoMailerFactory {

    AutoMailer create();
}
