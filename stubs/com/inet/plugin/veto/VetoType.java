// Stand-in for the platform's com.inet.plugin.veto.VetoType, written from its callers in this tree.
package com.inet.plugin.veto;

/**
 * The type of a veto. Types with a lower priority are resolved first.
 */
public class VetoType implements Comparable<VetoType>
{
    private final String name;

    private final int    priority;

    /**
     * @param name the name
     * @param priority the order; lower is earlier
     */
    public VetoType( String name, int priority )
    {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public int compareTo( VetoType other )
    {
        return Integer.compare( priority, other.priority );
    }

    @Override
    public String toString()
    {
        return name;
    }
}
