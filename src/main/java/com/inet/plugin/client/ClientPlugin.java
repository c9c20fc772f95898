package com.inet.plugin.client;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Helper class to store the base information of an HelpDesk Plugin.
 */
@JsonData
public class ClientPlugin {

    /**
     * The no-argument constructors and private fields are only reached reflectively, by the JSON
     * mapper when it rebuilds an instance; the unused warning is suppressed for that reason.
     */
    @SuppressWarnings("unused")
    @JsonData
    public static class ExtensionContainer {

        private String className;

        private String extensionAsJson;

        /**
         * Transient keeps the live extension out of serialization, so only the class name and JSON
         * text travel; this field is filled lazily on first access.
         */
        private transient AbstractExtension extension;

        private ExtensionContainer() {
        }

        /**
         * The extension is captured as its class name plus its JSON form, so the receiving side
         * can rebuild it without sharing the server-side instance.
         */
        public ExtensionContainer(AbstractExtension extension) {
            this.className = extension.getClass().getName();
            this.extensionAsJson = new Json().toJson(extension);
        }

        /**
         * Synchronized so concurrent callers deserialize at most once and all see the same
         * instance. If the class cannot be found, null is returned and the JSON is kept, so a
         * later call with another context class loader can try again.
         */
        public synchronized AbstractExtension getExtension() {
            if (extension == null) {
                try {
                    // The thread context class loader is used so that classes from plugin jars,
                    // which the loader of this class may not see, can still be resolved.
                    Class<?> extClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    extension = (AbstractExtension) new Json().fromJson(extensionAsJson, extClass);
                    // The JSON text is dropped only after a successful rebuild; from then on the
                    // cached instance is authoritative.
                    extensionAsJson = null; // not needed any longer
                } catch (ClassNotFoundException e) {
                }
            }
            return extension;
        }

    }

    private String id;

    private String basePackage;

    private String jarFile;

    private ArrayList<ExtensionContainer> extensions;

    @SuppressWarnings("unused")
    private ClientPlugin() {
    }

    /**
     * Create a new {@link ClientPlugin}.
     *
     * @param id the plugin id
     * @param basePackage the base package used for UI plugins
     * @param jarFile the jar file name
     * @param extensions the extensions array
     */
    public ClientPlugin(String id, String basePackage, String jarFile, ArrayList<AbstractExtension> extensions) {
        this.id = id;
        this.basePackage = basePackage;
        this.jarFile = jarFile;
        // The list is never null after this constructor, so a null argument yields an empty list
        // rather than an absent one.
        this.extensions = new ArrayList<>();
        if (extensions != null) {
            for (AbstractExtension extension : extensions) {
                this.extensions.add(new ExtensionContainer(extension));
            }
        }
    }

    /**
     * Get the plugin id.
     *
     * @return the plugin id
     */
    public String getID() {
        return id;
    }

    /**
     * Get the base package
     *
     * @return the base package
     */
    public String getBasePackage() {
        return basePackage;
    }

    /**
     * Get the jar file name
     *
     * @return the jar file name
     */
    public String getJarFile() {
        return jarFile;
    }

    /**
     * Get the extensions
     *
     * @return the extensions as client copy, not server side objects
     */
    public ArrayList<ExtensionContainer> getExtensions() {
        // A fresh list is returned, so callers may add or remove entries without changing this
        // plugin, though the containers inside are shared. The null check covers instances built
        // by the JSON mapper, where the field may be absent.
        ArrayList<ExtensionContainer> extensions = new ArrayList<>();
        if (this.extensions != null) {
            for (ExtensionContainer container : this.extensions) {
                extensions.add(container);
            }
        }
        return extensions;
    }

}
