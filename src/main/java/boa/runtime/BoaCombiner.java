package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.mapreduce.Reducer;

/** Passes every value on: collect keeps them all. */
public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
}
