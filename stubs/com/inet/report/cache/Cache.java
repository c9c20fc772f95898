// Stand-in for the platform's com.inet.report.cache.Cache, written from its callers in this tree.
package com.inet.report.cache;

/**
 * Holds the engine factory that creates the engines of report requests.
 */
public class Cache {

    private static volatile EngineFactoryImpl engineFactory = new EngineFactoryImpl();

    private Cache() {
    }

    /**
     * @param factory the factory for the engines of report requests
     */
    public static void setEngineFactory( EngineFactoryImpl factory ) {
        engineFactory = factory;
    }

    /**
     * @return the factory for the engines of report requests
     */
    public static EngineFactoryImpl getEngineFactory() {
        return engineFactory;
    }
}
