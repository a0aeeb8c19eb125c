/*
 * An object that can make a deep copy of itself.
 */
package org.docx4j.copy;

public interface Copyable {

	Object copy();
}
