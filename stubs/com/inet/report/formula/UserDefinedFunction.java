// Stand-in for the platform's com.inet.report.formula.UserDefinedFunction, written from its callers in this tree.
package com.inet.report.formula;

/**
 * Marks a class whose public methods reports may call as formula functions.
 */
public interface UserDefinedFunction {
}
