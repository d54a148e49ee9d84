/*
 * Runs a Hadoop MapReduce job over a sequence file of serialized projects and sends one
 * classification per project to a table named "collect". For each record the mapper parses a
 * project, walks the files of its repository snapshot to count classes, methods and non-block
 * statements, and passes the class and method counts to a loaded regression model. The result is
 * emitted under a key built from the project URL and the statement count. `run` parses the
 * arguments, builds and configures the job, submits it, and can then poll until it finishes. A
 * single reduce task collects every emitted value.
 */
package boa;

import boa.aggregators.CollectionAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaIntrinsics;
import boa.functions.BoaMathIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaPartitioner;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.runtime.Tuple;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;
import boa.types.ml.BoaLinearRegression;

import com.google.protobuf.CodedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Query extends BoaRunner {
	static {
		// The static block adds the -s/--splitsize option to the shared option set when the class
		// loads, so it is already there when `run` calls `parseArgs`.
		Options options = getOptions();
		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");
		options.addOption(OptionBuilder.create("s"));
	}

	@Override
	public Job job(final Path[] in_p, final Path out_p) throws IOException {
		// The base job is set up first; the name, mapper and reducer set here then replace
		// whatever it chose.
		final Job job = super.job(in_p, out_p);

		job.setJobName("Query: " + out_p);

		job.setJarByClass(QueryBoaMapper.class);
		job.setMapperClass(QueryBoaMapper.class);
		job.getConfiguration().setClass("mapred.map.output.compression.codec", DefaultCodec.class, CompressionCodec.class);
		job.setReducerClass(QueryBoaReducer.class);

		return job;
	}

	public static void main(final String[] args) throws Exception {
		final int status = ToolRunner.run(new Query(), args);
		if (status != 0) {
			System.exit(status);
		}
	}

	@Override
	public int run(final String[] args) throws Exception {
		final CommandLine line = parseArgs(args, getUsage());
		final String[] rargs = line.getArgs();

		// Without two positional arguments, the help is printed and the run ends with 1.
		if (rargs.length != 2) {
			System.err.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
			return 1;
		}
		// A job id of 0 means none was given, and only a positive id is written to the
		// configuration or registered with the committer.
		int jobid = 0;
		if (line.hasOption("job")) {
			jobid = Integer.parseInt(line.getOptionValue("job"));
		}

		final Path[] in_p = new Path[1];
		// The input is always the file projects.seq inside the given input directory.
		in_p[0] = new Path(rargs[0] + "/projects.seq");
		final Job job = job(in_p, new Path(rargs[1]));

		final Configuration conf = job.getConfiguration();
		
		conf.set("boa.input.dir", rargs[0]);
		if (line.hasOption("ast")) {
			conf.set("boa.ast.dir", line.getOptionValue("ast"));
		}
		if (line.hasOption("comments")) {
			conf.set("boa.comments.dir", line.getOptionValue("comments"));
		}
		if (line.hasOption("splitsize")) {
			// The value is parsed as an int, so a size above Integer.MAX_VALUE throws
			// NumberFormatException; the default is 10*1024*1024 = 10485760 bytes.
			conf.setInt("mapred.max.split.size", Integer.parseInt(line.getOptionValue("splitsize")));
		} else {
			conf.setInt("mapred.max.split.size", 10*1024*1024);
		}
		
		if (line.hasOption("profile")) {
			// Profiling covers only map task 1 and no reduce tasks.
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			conf.set("mapred.task.profile.params", "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}
		
		job.setInputFormatClass(SequenceFileInputFormat.class);
		// A single reduce task gathers every emitted value into one output.
		job.setNumReduceTasks(1);

		if (jobid > 0) {
			conf.setInt("boa.hadoop.jobid", jobid);
		}

		job.submit();

		if (jobid > 0) {
			// The job id can only be read after `submit`, so registration has to come after it.
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobid);
		}
		
		System.err.println("Job ID: " + job.getJobID().toString());
		if (line.hasOption("block")) {
			// Progress values run from 0 to 1, so a starting value of -1 makes the first poll
			// print all three lines.
			double lastsetup = -1;
			double lastmap = -1;
			double lastreduce = -1;
			while (true) {
				if (job.isComplete()) {
					break;
				}
				final double setup = job.setupProgress();
				final double map = job.mapProgress();
				final double reduce = job.reduceProgress();
				
				if (setup != lastsetup) {
					lastsetup = setup;
					System.err.println("SETUP : " + (setup*100) + "%");
				}
				if (map != lastmap) {
					lastmap = map;
					System.err.println("MAP   : " + (map*100) + "%");
				}
				if (reduce != lastreduce) {
					lastreduce = reduce;
					System.err.println("REDUCE: " + (reduce*100) + "%");
				}
				
				try {
					// An interrupt is swallowed, and polling goes on until the job is complete.
					Thread.sleep(500);
				} catch (final Exception e) {}
			}
			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));
			return job.isSuccessful() ? 0 : 1;
		}
		// Without --block the run returns 0 as soon as the job is submitted, whatever its later
		// outcome.
		return 0;
	}

	@Override
	public String getUsage() {
		return "<inputDir> <outputDir>";
	}

	static class QueryBoaMapper extends BoaMapper {

		static {
			// The mapper, combiner and reducer each register the same table name with the
			// partitioner.
			final String[] globalNames = {"collect"};
			BoaPartitioner.setVariableNames(globalNames);
		}

		Toplevel.Project project;
		String filename;
		long totalClasses;
		long totalMethods;
		long totalLloc;
		BoaLinearRegression model;
		LlocFunc lloc;

		/**
		 * Two-field tuple passed to `BoaIntrinsics.load` together with the model path.
		 */
		private class LongPair implements Tuple, Serializable {
			// field names are also returned as strings by getFieldNames
			Long ___f0;
			Long ___f1;
			LongPair() {}
			LongPair(final Long a0, final Long a1) {
				this.___f0 = new Long(a0.longValue());
				this.___f1 = new Long(a1.longValue());
			}
			LongPair(final LongPair other) {
				this.___f0 = new Long(other.___f0.longValue());
				this.___f1 = new Long(other.___f1.longValue());
			}
			@Override
			public LongPair clone() {
				return new LongPair(this);
			}
			@Override
			public String toString() {
				String output = "{";
				// The first check never fires because output is just "{"; the second adds the
				// comma. With 3 and 5 the string goes "{ f0 = 3", then "{ f0 = 3,", and ends as "{
				// f0 = 3, f1 = 5 }".
				if (output.length() > 1) output += ",";
				output += " f0 = " + this.___f0;
				if (output.length() > 1) output += ",";
				output += " f1 = " + this.___f1;
				output += " }";
				return output;
			}
			public byte[] serialize(final Object root) throws IOException {
				final ByteArrayOutputStream b = new ByteArrayOutputStream();
				final ObjectOutputStream o = new ObjectOutputStream(b);
				o.writeObject(root);
				o.close();
				return b.toByteArray();
			}
			public String[] getValues() {
				String[] output = new String[2];
				output[0] = String.valueOf(___f0);
				output[1] = String.valueOf(___f1);
				return output;
			}
			public String[] getFieldNames() {
				String[] output = new String[2];
				output[0] = "___f0";
				output[1] = "___f1";
				return output;
			}
			public Object getValue(String fieldName) {
				if (fieldName.equals("___f0"))
					return this.___f0;
				if (fieldName.equals("___f1"))
					return this.___f1;
				// A field name that matches neither field returns the string "empty", not null.
				return "empty";
			}
		}

		private interface LlocFunc {
			Long invoke(Ast.ASTRoot node) throws Exception;
		}

		// Aggregator output table: collect
		@SuppressWarnings({"unused", "null"})
		@Override
		protected void map(final Text key, final BytesWritable value, final Context context) throws IOException {
			try {
				// The seed is derived from the key's hash, so the same key always gets the same
				// random sequence, including on a retried task.
				BoaMathIntrinsics.random = new Random(1283980391 + key.hashCode());
				// Only the first getLength() bytes are parsed, because the BytesWritable backing
				// array can be longer than the valid data.
				project = Toplevel.Project.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));

			// Reset globals for this project

			filename = null;
			// These fields live on the mapper and outlast each map call, so without this reset the
			// counts would pile up from one project to the next.
			totalClasses = 0L;
			totalMethods = 0L;
			totalLloc = 0L;
			model = null;
			model = BoaIntrinsics.load("/home/user/Desktop/datagen/0/train1587614590388ML.model", new LongPair());
			// Counts every statement that is not a BLOCK, resetting count on each call. For an if
			// whose block holds two statements: if = 1, block skipped, two statements = 2, result
			// 3.
			lloc = new LlocFunc() {
			long count;
			@Override
			public Long invoke(final Ast.ASTRoot node) throws Exception {
				count = 0L;
				new BoaAbstractVisitor() {
				protected boolean preVisit(final Ast.Statement node) throws Exception {
				if (!Ast.Statement.StatementKind.BLOCK.equals(node.getKind())) {
					count = count + 1L;
				}
				return true;
				}
				}.visit(node);
				return count;
			}
			};


			new BoaAbstractVisitor() {
				Diff.ChangedFile[] snapshot;

protected boolean preVisit(final Code.CodeRepository node) throws Exception {
	    snapshot = BoaIntrinsics.getSnapshot(node);
	    // Each non-null snapshot file is visited explicitly, and returning false stops the default
	    // walk of the repository's children.
	    for (long i = 0; i < snapshot.length; i++) {
	        if (snapshot[(int) i] != null) {
	            visit(snapshot[(int) i]);
	        }
	    }
	    return false;
	}
protected boolean preVisit(final Ast.Declaration node) throws Exception {
				// Only CLASS declarations add to the class count, but methods are counted for
				// every kind of declaration, skipping null entries.
				if (Ast.TypeKind.CLASS.equals(node.getKind())) {
					totalClasses = totalClasses + 1L;
				}
				for (long i = 0L; i < node.getMethodsList().size(); i++) {
					Ast.Method method = node.getMethodsList().get((int)i);
					if (method != null) {
						totalMethods = totalMethods + 1L;
					}
				}
				return true;
				}
protected boolean preVisit(final Ast.ASTRoot node) throws Exception {
				// Each AST root's statement count is added to the project's running total.
				totalLloc = totalLloc + lloc.invoke(node);
				return true;
				}
}.visit(project);
			// The key looks like "[url][42]" for a project with 42 counted statements, and the
			// value is the model's classification of the array {totalClasses, totalMethods}.
			context.write(new EmitKey("[" + project.getProjectUrl() + "][" + totalLloc + "]", "collect"), new EmitValue(BoaIntrinsics.classify(model, new long[]{totalClasses, totalMethods})));

			} catch (final Throwable t) {
				// Any throwable is logged, stored in the committer's lastSeenEx, and rethrown as
				// an IOException naming the key, which fails the task.
				LOG.error(t.getClass().getName() + " caught", t);
				BoaOutputCommitter.lastSeenEx = t;
				throw new IOException("map failure for key '" + key.toString() + "'", t);
			}
		}

		@Override
		protected void setup(final Context context) throws IOException, InterruptedException {
			// The AST intrinsics are set up before the base mapper's setup and cleaned up before
			// its cleanup.
			BoaAstIntrinsics.setup(context);
			super.setup(context);
		}

		@Override
		protected void cleanup(final Context context) throws IOException, InterruptedException {
			BoaAstIntrinsics.cleanup(context);
			super.cleanup(context);
		}
	}

	static class QueryBoaCombiner extends BoaCombiner {

		static {
			final String[] globalNames = {"collect"};
			BoaPartitioner.setVariableNames(globalNames);
		}

		public QueryBoaCombiner() {
		}
	}

	static class QueryBoaReducer extends BoaReducer {

		static {
			final String[] globalNames = {"collect"};
			BoaPartitioner.setVariableNames(globalNames);
		}

		public QueryBoaReducer() {
			// The aggregator is registered under "collect", the same table name the mapper uses in
			// its emit key.
			aggregators.put("collect", new CollectionAggregator());
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Mapper getMapper() {
		// Each call returns a new instance of the nested mapper, and the combiner and reducer
		// getters below do the same.
		return new QueryBoaMapper();
	}

	@Override
	public BoaCombiner getCombiner() {
		return new QueryBoaCombiner();
	}

	@Override
	public BoaReducer getReducer() {
		return new QueryBoaReducer();
	}
}
