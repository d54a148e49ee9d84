package boa.io;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

public class BoaOutputCommitter extends FileOutputCommitter {
	/** The last error that a map task caught. */
	public static Throwable lastSeenEx;

	public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
		super(output, context);
	}

	public static void setJobID(final String id, final int jobId) {
	}
}
