/*
 * Base for generated query tools run through Hadoop's Tool interface. Subclasses supply the usage
 * text, mapper, combiner and reducer. job builds the shared Hadoop settings around them, and
 * parseArgs reads the long-only options defined here. Output goes through BoaOutputFormat, so each
 * job uses BoaOutputCommitter and can record its failure.
 */
package boa.runtime;

import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;

public abstract class BoaRunner extends Configured implements Tool {
	/**
	 * Null short names make these options long-only, as in --job 7. job, ast and comments take a
	 * value, while profile and block are flags.
	 */
	private static final Options options = new Options()
			.addOption(null, "job", true, "external job ID")
			.addOption(null, "ast", true, "AST directory")
			.addOption(null, "comments", true, "comments directory")
			.addOption(null, "profile", false, "profile the tasks")
			.addOption(null, "block", false, "wait for the job");

	protected static Options getOptions() {
		return options;
	}

	public abstract String getUsage();

	@SuppressWarnings("rawtypes")
	public abstract Mapper getMapper();

	public abstract BoaCombiner getCombiner();

	public abstract BoaReducer getReducer();

	public Job job(final Path[] in_p, final Path out_p) throws IOException {
		final Job job = Job.getInstance(getConf());
		FileInputFormat.setInputPaths(job, in_p);
		TextOutputFormat.setOutputPath(job, out_p);
		// Compresses the intermediate map output sent to the reducers.
		job.getConfiguration().setBoolean("mapred.compress.map.output", true);
		job.setMapOutputKeyClass(EmitKey.class);
		job.setMapOutputValueClass(EmitValue.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setPartitionerClass(BoaPartitioner.class);
		// A combiner instance is built only to learn its class, which Hadoop then instantiates
		// itself.
		job.setCombinerClass(getCombiner().getClass());
		job.setOutputFormatClass(BoaOutputFormat.class);
		return job;
	}

	protected static CommandLine parseArgs(final String[] args, final String usage) {
		try {
			return new DefaultParser().parse(options, args);
		} catch (final ParseException e) {
			System.err.println(e.getMessage());
			printHelp(usage);
			// A parse error ends the process with status 1; the return statement only satisfies
			// the compiler.
			System.exit(1);
			return null;
		}
	}

	protected static void printHelp(final String usage) {
		// The subclass's usage text follows the fixed command prefix, and one line per option
		// comes after it.
		new HelpFormatter().printHelp("boa.Query [options] " + usage, options);
	}

	/**
	 * Swaps in BoaOutputCommitter at the job's output path, so job aborts reach the jobs database.
	 */
	public static class BoaOutputFormat extends TextOutputFormat<Text, NullWritable> {
		@Override
		public synchronized OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
			return new BoaOutputCommitter(getOutputPath(context), context);
		}
	}
}
