/*
 * Per-table reduce step: each call gets one emitted key and its numeric value, and may write
 * result lines to the reducer context.
 */
package boa.aggregators;

import boa.io.EmitKey;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class Aggregator {
	public abstract void aggregate(EmitKey key, double value, Reducer<?, ?, Text, NullWritable>.Context context) throws IOException, InterruptedException;
}
