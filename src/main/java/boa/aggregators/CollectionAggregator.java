/*
 * Emits one text line per value from the key's string form, " = " and the number, so name collect,
 * index [3] and value 10.0 give "collect[3] = 10.0".
 */
package boa.aggregators;

import boa.io.EmitKey;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/** Writes every value it gets. */
public class CollectionAggregator extends Aggregator {
	@Override
	public void aggregate(final EmitKey key, final double value, final Reducer<?, ?, Text, NullWritable>.Context context) throws IOException, InterruptedException {
		context.write(new Text(key + " = " + value), NullWritable.get());
	}
}
