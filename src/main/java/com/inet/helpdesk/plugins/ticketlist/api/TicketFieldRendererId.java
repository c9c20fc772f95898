package com.inet.helpdesk.plugins.ticketlist.api;

/**
 * The ids of the renderers and editors of ticket fields in the web client; the names are the keys of field values and
 * field descriptions sent to the client.
 */
public enum TicketFieldRendererId
{
    /** the attachments of a step */
    attachments,
    /** the font name of the HTML editor */
    fontname,
    /** the font size of the HTML editor */
    fontsize,
    /** whether the text is HTML */
    htmlcontent,
    /** the HTML editor */
    htmleditor
}
