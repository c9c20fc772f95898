package com.inet.helpdesk.config;

import com.inet.lib.core.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Computes the instance name of the HelpDesk from the name of its installation folder (or the MacOS ".app" folder).
 * Installations outside the default application location get a hash of their path appended.
 */

public class HelpDeskInstanceName {

    //| Cache for the instance name.
    private static String INSTANCE_NAME;

    //| No further constructor.
    protected HelpDeskInstanceName() {
    }

    /**
     * Get the name of runtime instance the jvm was started for.
     *
     * @return &lt;name&gt; the name of the instance.
     */
    public static String get() {
        // The name is computed on first call and cached for the life of the JVM. There is no
        // synchronisation, so concurrent first calls may each compute it; every call derives it
        // the same way.
        if (INSTANCE_NAME == null) {
            INSTANCE_NAME = new HelpDeskInstanceName().getInstanceName();
        }
        return INSTANCE_NAME;
    }

    /**
     * Computes the uniquely identifying name of the instance.
     * 
     * @return &lt;name&gt; The name of the instance.
     */
    String getInstanceName() {
        // The working directory is expected to sit one level below the installation root.
        Path installDir = getInstallDir();
        //
        // If we have a bundle, then take the Helpdesk Folder parent dir...
        //
        if (isMac() && installDir.toString().endsWith("Java")) {
            // In a Mac bundle whose directory ends in "Java", two levels up is the folder that
            // holds the installation. Both getParent calls assume that depth exists and would
            // throw a NullPointerException if it did not.
            installDir = installDir.getParent().getParent();
        }
        return getConfigurationName(installDir);
    }

    /**
     * Retrieves the root folder of the install instance: the parent of the current working directory ('user.dir').
     *
     * @return the root directory of the HelpDesk installation.
     */
    protected Path getInstallDir() {
        // Throws a NullPointerException if the working directory has no parent, for example a
        // filesystem root.
        return Paths.get(System.getProperty("user.dir")).getParent().toAbsolutePath();
    }

    /**
     * Returns the value of an environment variable; can be overridden for tests.
     * 
     * @param envVar name of the environment var.
     * @return the environment variable by lookup; null otherwise.
     */
    protected String getEnvironmentVar(String envVar) {
        // Returns null when the variable is not set; callers filter such values out.
        return System.getenv(envVar);
    }

    /**
     * @return the state of the underlying operating system is Windows.
     */
    protected boolean isWindows() {
        // Kept as a protected method so subclasses can override the OS check.
        return OS.isWindows();
    }
    
    /**
     * @return the state of the underlying operating system is MacOS.
     */
    protected boolean isMac() {
        // Kept as a protected method so subclasses can override the OS check.
        return OS.isMac();
    }

    /**
     * @return the default Mac OS X applications directory
     */
    protected Path getMacApplicationsDir() {
        // Kept overridable so tests can supply a different default application folder.
        return Paths.get("/Applications");
    }
    
    /**
     * @return the default share directory on non-Mac systems
     */
    protected Path getUsrShareDir() {
        // Kept overridable so tests can supply a different default application folder.
        return Paths.get("/usr/share");        
    }
    
    /**
     * Get the name of the HelpDesk configuration using the given installation directory.
     *
     * @param installDir The path representing the install directory.
     * @return The name of the configuration as {@link String}.
     */
    String getConfigurationName(Path installDir) {
        // Resolving symlinks first means that two links to the same installation produce the same
        // name and the same hash.
        try {
            installDir = installDir.toRealPath();// Resolves symlinks
        } catch (IOException exception) {
            // We use the non-resolved symlink if that fails
        }
        // Null if installDir is a root; the isSameFile checks below then fail or throw, so the
        // name falls through to the hashed form.
        Path parentPath = installDir.getParent();
        // Windows compares its path in lower case, so paths that differ only in case give the same
        // hash.
        return  isWindows() ? getInstanceNameWindows(installDir, parentPath) : getInstanceNameNonWindows(installDir, parentPath);
    }

    //|------------------------------------------------------------------------o I N S T A N C E N A M E   N O N - W I N D O W S
    
    /**
     * @param installDir The path representing the install directory.
     * @param parentPath The absolute path of the parent location.
     * @return the instance name depending on the location.
     */
    private String getInstanceNameNonWindows(Path installDir, Path parentPath) {
        // The folder name is the base of the instance name.
        String name = installDir.toFile().getName();
        
        // Check if the parent path matches the default application location
        Path appDir = isMac() ? getMacApplicationsDir() : getUsrShareDir(); 
        // An IOException here, for example when the application directory does not exist, is
        // treated as a non-default location.
        try {
            // isSameFile compares actual file identity, so it still matches when the paths are
            // spelled differently.
            if (Files.isSameFile(parentPath, appDir)) {
                // On Mac, omit the ".app" suffix
                if (isMac() && name.endsWith(".app")) {
                    // For example, "HelpDesk.app" becomes "HelpDesk".
                    name = name.substring(0, name.length() - ".app".length());
                }
                
                // Only installations in the default location get the bare name.
                return name;
            }
        } catch (IOException e) {
            // Intentionally empty
        }
        
        // If we get down here, the parent dir is not the default application location. 
        // We need to adapt the instance name to prevent collisions. Take hash of
        // original folder path for this.
        return name + "_" + Integer.toHexString(installDir.toString().hashCode());
    }

    //|------------------------------------------------------------------------o I N S T A N C E N A M E   W I N D O W S  

    /**
     * @param installDir The path representing the install directory.
     * @param parentPath The absolute path of the parent location.
     * @return the instance name depending on the location.
     */
    private String getInstanceNameWindows(Path installDir, Path parentPath) {
        // The folder name is the base of the instance name.
        String name = installDir.toFile().getName();

        //| Environment variables to check for the default location of program files ...
        List<String> programFileLocations = new ArrayList<String>() {
            {
                // All three variables are checked because a 32-bit or 64-bit install may live
                // under any of these program-files roots.
                add("ProgramFiles");
                add("ProgramFiles(x86)");
                add("ProgramW6432");
            }
        };

        //| Provide a function that gives the program files environment locations as a path...
        Function<String, Path> envVarToPath = new Function<String, Path>() {

            // Variables that are not set map to null, and the filter below removes them.
            @Override
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no user input")
            public Path apply(String envVarName) {
                // Goes through the overridable lookup so tests can supply their own environment.
                String envVar =  getEnvironmentVar(envVarName);
                return envVar == null ? null : new File(envVar).toPath();
            }
        };

        //| Provide a rule to check if the parent is the same as the program file location path...
        Predicate<Path> isSameFileAsParentPath = path -> {
            // A missing directory makes isSameFile throw; that counts as no match.
            try {
                return Files.isSameFile(parentPath, path);
            } catch (IOException e) {
                // Failing closed here means the path gets the hashed, collision-safe name.
                return false;
            }
        };

        //| Apply the rule, filter out unwanted results...
        boolean isParentPathAStandardProgramFilesDir = programFileLocations.stream().map(envVarToPath).filter(Objects::nonNull).anyMatch(isSameFileAsParentPath);

        //
        // If the parent is a known program files location, just return the name of the folder.
        // Otherwise adapt the instance name to prevent collisions: take hash of the lower case folder path for this.
        //
        return isParentPathAStandardProgramFilesDir ? name : name + "_" + Integer.toHexString(installDir.toString().toLowerCase().hashCode());
    }
}
