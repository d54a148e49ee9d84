/*
 * Looks up a changed file's syntax tree by its numeric key in a MapFile. setup must run before
 * getast, and cleanup closes the reader. The reader is static, so every caller in the JVM shares
 * the one opened by the latest setup.
 */
package boa.functions;

import boa.types.Ast;
import boa.types.Diff;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.mapreduce.JobContext;

/** Reads ASTs from the AST MapFile. */
public class BoaAstIntrinsics {
	private static MapFile.Reader map;

	public static void setup(final JobContext context) throws IOException {
		final Configuration conf = context.getConfiguration();
		// boa.ast.dir wins when set; otherwise the directory is ast under boa.input.dir.
		map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
	}

	public static Ast.ASTRoot getast(final Diff.ChangedFile file) throws IOException {
		final BytesWritable value = new BytesWritable();
		// A key with no entry gives the empty default root, and visiting that root finds no
		// namespaces.
		if (map.get(new LongWritable(file.getKey()), value) == null) {
			return Ast.ASTRoot.getDefaultInstance();
		}
		return Ast.ASTRoot.parseFrom(value.copyBytes());
	}

	public static void cleanup(final JobContext context) throws IOException {
		map.close();
	}
}
