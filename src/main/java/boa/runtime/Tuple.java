/*
 * Exposes ordered field names, which load uses as the model's input attribute names.
 */
package boa.runtime;

public interface Tuple {
	String[] getFieldNames();
}
