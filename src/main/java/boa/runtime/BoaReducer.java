/*
 * Base for query reducers. Subclasses register one aggregator per table name, and reduce hands
 * each value under a key to that table's aggregator, which writes the text output.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
	protected final Map<String, Aggregator> aggregators = new HashMap<>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// Every emitted table name needs an entry here, because the lookup result is used without
		// a check.
		final Aggregator a = aggregators.get(key.getName());
		for (final EmitValue value : values) {
			a.aggregate(key, value.get(), context);
		}
	}
}
