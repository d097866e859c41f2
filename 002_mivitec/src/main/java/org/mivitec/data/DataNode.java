/*
 * Declares an empty class with no fields, constructors or methods.
 */
package org.mivitec.data;

public class DataNode {
}
