package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class EmitValue implements Writable {
	private double value;

	public EmitValue() {
	}

	public EmitValue(final double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public void write(final DataOutput out) throws IOException {
		out.writeDouble(value);
	}

	@Override
	public void readFields(final DataInput in) throws IOException {
		value = in.readDouble();
	}
}
