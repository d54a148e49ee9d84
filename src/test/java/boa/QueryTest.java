/*
 * End-to-end tests of the Query tool. data writes a sequence file of serialized projects, a
 * MapFile of syntax trees and a trained regression model. Each test then runs Query through
 * ToolRunner with --block and checks either the text output or the database row that the committer
 * updates. The helpers s, m, d and f each build a protobuf statement, method, declaration or
 * changed file in one call. The second test needs the jobs database to be reachable.
 */
package boa;

import static boa.types.Ast.Statement.StatementKind.*;
import static boa.types.Ast.TypeKind.*;
import static boa.types.Diff.ChangedFile.ChangeKind.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile.Writer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import weka.classifiers.functions.LinearRegression;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class QueryTest {
	static Ast.Statement s(final Ast.Statement.StatementKind kind, final Ast.Statement... children) {
		return Ast.Statement.newBuilder().setKind(kind).addAllStatements(Arrays.asList(children)).build();
	}

	static Ast.Method m(final Ast.Statement... statements) {
		return Ast.Method.newBuilder().addAllStatements(Arrays.asList(statements)).build();
	}

	static Ast.Declaration d(final Ast.TypeKind kind, final Ast.Method[] methods, final Ast.Declaration... nested) {
		return Ast.Declaration.newBuilder().setKind(kind).addAllMethods(Arrays.asList(methods)).addAllNestedDeclarations(Arrays.asList(nested)).build();
	}

	static Diff.ChangedFile f(final String name, final Diff.ChangedFile.ChangeKind change, final long key) {
		return Diff.ChangedFile.newBuilder().setName(name).setChange(change).setKey(key).build();
	}

	/** Writes the data set target/NAME, ASTs keyed 1, 2, ..., and the model y = 1 + 2 classes + methods. */
	static String data(final String name, final byte[][] projects, final Ast.Declaration... asts) throws Exception {
		// The four rows fit y = 1 + 2c + m exactly; for example, c 4 and m 4 give 1 + 8 + 4 = 13.
		final Instances rows = new Instances(new StringReader("@relation t\n@attribute c numeric\n@attribute m numeric\n@attribute y numeric\n@data\n0,0,1\n1,0,3\n0,4,5\n4,4,13"));
		rows.setClassIndex(2);
		final LinearRegression model = new LinearRegression();
		// With no ridge penalty, the fitted coefficients are not shrunk away from the rows.
		model.setRidge(0);
		model.buildClassifier(rows);
		new File("/home/user/Desktop/datagen/0").mkdirs();
		SerializationHelper.write("/home/user/Desktop/datagen/0/train1587614590388ML.model", model);
		final Configuration conf = new Configuration();
		// Clearing the directory first keeps files from an earlier run out of the data set.
		FileUtil.fullyDelete(new File("target/" + name));
		try (Writer w = org.apache.hadoop.io.SequenceFile.createWriter(conf, Writer.file(new Path("target/" + name + "/projects.seq")), Writer.keyClass(Text.class), Writer.valueClass(BytesWritable.class))) {
			for (final byte[] p : projects) {
				// Every project gets the data set name as its key.
				w.append(new Text(name), new BytesWritable(p));
			}
		}
		try (MapFile.Writer w = new MapFile.Writer(conf, new Path("target/" + name + "/ast"), MapFile.Writer.keyClass(LongWritable.class), Writer.valueClass(BytesWritable.class))) {
			// MapFile needs ascending keys, so the i-th tree gets key i + 1, written in order.
			for (int i = 0; i < asts.length; i++) {
				w.append(new LongWritable(i + 1), new BytesWritable(Ast.ASTRoot.newBuilder().addNamespaces(Ast.Namespace.newBuilder().addDeclarations(asts[i])).build().toByteArray()));
			}
		}
		// Hadoop refuses to write into an existing output directory.
		FileUtil.fullyDelete(new File("target/out"));
		return "target/" + name;
	}

	@Test
	public void countsTheLatestSnapshotOfEachProjectAndClassifiesIt() throws Exception {
		final Ast.Declaration one = d(CLASS, new Ast.Method[] {m(s(EXPRESSION))});
		// latest holds two classes and one interface, with five methods between them and five
		// statements, three of them EXPRESSION.
		final Ast.Declaration latest = d(CLASS, new Ast.Method[] {m(s(BLOCK, s(EXPRESSION), s(BLOCK, s(EXPRESSION)))), m()},
				d(CLASS, new Ast.Method[] {m(s(EXPRESSION)), m()}, d(INTERFACE, new Ast.Method[] {m()})));
		// After both revisions the snapshot is A at key 3 and C at key 4. B is deleted, the trees
		// at keys 1 and 2 are superseded, and key 4 has no tree in the MapFile.
		final Code.CodeRepository repo = Code.CodeRepository.newBuilder()
				.addRevisions(Code.Revision.newBuilder().addFiles(f("A", ADDED, 1)).addFiles(f("B", ADDED, 2)).addFiles(f("C", ADDED, 4)))
				.addRevisions(Code.Revision.newBuilder().addFiles(f("A", MODIFIED, 3)).addFiles(f("B", DELETED, 2))).build();
		final String in = data("data", new byte[][] {
				Toplevel.Project.newBuilder().setProjectUrl("http://p1").addCodeRepositories(repo).build().toByteArray(),
				Toplevel.Project.newBuilder().setProjectUrl("http://p2").build().toByteArray()}, one, one, latest);
		assertEquals(0, ToolRunner.run(new Query(), new String[] {"--block", in, "target/out"}));
		// The first project's value 10 equals the model at 2 classes and 5 methods (1 + 4 + 5);
		// the second project has no repositories and gets the intercept 1.
		assertEquals(Arrays.asList("collect[http://p1][3] = 10.0", "collect[http://p2][0] = 1.0"), Files.readAllLines(new File("target/out/part-r-00000").toPath()));
	}

	@Test
	public void usageErrorAndFailedJobReturnOneAndTheFailureIsRecordedOnTheJob() throws Exception {
		// A single positional argument must be rejected with status 1.
		assertEquals(1, ToolRunner.run(new Query(), new String[] {"target/data"}));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost/jobs?user=jobs")) {
			// REPLACE gives a fresh row 7, clearing values left by earlier runs.
			final PreparedStatement row = c.prepareStatement("REPLACE INTO jobs (id) VALUES (?)");
			row.setInt(1, 7);
			row.execute();
			// The one-byte project {-1} is not a valid protobuf message, so the job fails and the
			// run returns 1.
			assertEquals(1, ToolRunner.run(new Query(), new String[] {"--block", "--job", "7", data("bad", new byte[][] {{-1}}), "target/out"}));
			final PreparedStatement job = c.prepareStatement("SELECT hadoop_id, error FROM jobs WHERE id = ?");
			job.setInt(1, 7);
			final ResultSet r = job.executeQuery();
			r.next();
			// The row must hold the local runner's Hadoop id and, in the error column, the parse
			// failure's stack trace.
			assertTrue(r.getString(1).startsWith("job_local"));
			assertTrue(r.getString(2).contains("InvalidProtocolBufferException"));
		}
	}
}
