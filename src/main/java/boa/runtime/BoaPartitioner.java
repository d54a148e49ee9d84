/*
 * Routes each table to a reducer by the table's position in a static name list, which
 * setVariableNames must fill first.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import java.util.Arrays;

import org.apache.hadoop.mapreduce.Partitioner;

/** Partitions by table name. */
public class BoaPartitioner extends Partitioner<EmitKey, EmitValue> {
	private static String[] names = {};

	public static void setVariableNames(final String[] names) {
		BoaPartitioner.names = names;
	}

	@Override
	public int getPartition(final EmitKey key, final EmitValue value, final int num) {
		// For example, names {a, b} with 2 reducers send a to partition 0 and b to partition 1.
		return Arrays.asList(names).indexOf(key.getName()) % num;
	}
}
