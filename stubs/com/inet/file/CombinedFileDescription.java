// Stand-in for the platform's com.inet.file.CombinedFileDescription, written from its callers in this tree.
package com.inet.file;

/**
 * Registers a combined file that an application of the web interface loads.
 */
public class CombinedFileDescription {

    private final String                   application;

    private final int                      priority;

    private final String                   fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * Registers with the priority 0.
     * @param application the application that loads the file, e.g. "remotegui"
     * @param fileName the name the file is loaded under
     * @param file the content
     */
    public CombinedFileDescription( String application, String fileName, FileCombiner.CombinedFile file ) {
        this( application, 0, fileName, file );
    }

    /**
     * @param application the application that loads the file, e.g. "remotegui"
     * @param priority the order among the descriptions of the same file name, lower first
     * @param fileName the name the file is loaded under
     * @param file the content
     */
    public CombinedFileDescription( String application, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.application = application;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }
}
