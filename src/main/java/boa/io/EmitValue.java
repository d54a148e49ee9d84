/*
 * Map-output double; Hadoop uses the no-argument constructor before deserializing into it.
 */
package boa.io;

import org.apache.hadoop.io.DoubleWritable;

public class EmitValue extends DoubleWritable {
	public EmitValue() {
	}

	public EmitValue(final double value) {
		super(value);
	}
}
