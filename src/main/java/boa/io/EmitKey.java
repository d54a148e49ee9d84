/*
 * Map-output key holding a table name and an index within it. It serializes both strings in a
 * fixed order and sorts by name first, so all keys of one table reach the reducer together, then
 * by index.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class EmitKey implements WritableComparable<EmitKey> {
	private String index;
	private String name;

	public EmitKey() {
	}

	public EmitKey(final String index, final String name) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void write(final DataOutput out) throws IOException {
		Text.writeString(out, index);
		Text.writeString(out, name);
	}

	@Override
	public void readFields(final DataInput in) throws IOException {
		// Must read the fields in the same order that write writes them.
		index = Text.readString(in);
		name = Text.readString(in);
	}

	@Override
	public int compareTo(final EmitKey other) {
		final int c = name.compareTo(other.name);
		return c != 0 ? c : index.compareTo(other.index);
	}

	@Override
	public String toString() {
		// There is no separator, so name collect and index [3] print as collect[3].
		return name + index;
	}
}
