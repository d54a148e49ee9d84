/*
 * Base for query mappers that read text keys with byte values and emit EmitKey and EmitValue
 * pairs; the logger is shared class-wide.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BoaMapper extends Mapper<Text, BytesWritable, EmitKey, EmitValue> {
	protected static final Logger LOG = LoggerFactory.getLogger(BoaMapper.class);
}
