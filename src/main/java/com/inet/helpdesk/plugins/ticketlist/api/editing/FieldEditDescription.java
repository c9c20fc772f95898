package com.inet.helpdesk.plugins.ticketlist.api.editing;

/**
 * Describes to the web client how a field is edited: its key, the editor to use and the label.
 */
public class FieldEditDescription
{
    /**
     * One of the TicketFieldRendererId names, e.g. "htmleditor", because those names are the keys
     * the client receives.
     */
    private String key;

    /**
     * The id of an editor in the client, e.g. "htmltext".
     */
    private String editor;

    private String label;

    /**
     * Creates the description of an editable field.
     * @param key the key of the field, e.g. "htmleditor"
     * @param editor the editor of the client to use, e.g. "htmltext" or "attachmentsadd"
     * @param label the label shown to the user
     */
    public FieldEditDescription( String key, String editor, String label )
    {
        this.key = key;
        this.editor = editor;
        this.label = label;
    }
}
