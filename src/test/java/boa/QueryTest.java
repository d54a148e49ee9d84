package boa;

import static boa.types.Ast.Statement.StatementKind.*;
import static boa.types.Ast.TypeKind.*;
import static boa.types.Diff.ChangedFile.ChangeKind.*;
import static org.junit.Assert.assertEquals;

import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import weka.core.Attribute;
import weka.core.DenseInstance;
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

	/** Writes projects.seq and ast/ (the ASTs keyed 1, 2, ...) under target/NAME, and the model y = 1 + 2 classes + methods. */
	static String data(final String name, final byte[][] projects, final Ast.Declaration... asts) throws Exception {
		final Instances rows = new Instances("t", new ArrayList<Attribute>(Arrays.asList(new Attribute("c"), new Attribute("m"), new Attribute("y"))), 0);
		rows.setClassIndex(2);
		for (final double[] r : new double[][] {{0, 0, 1}, {1, 0, 3}, {0, 4, 5}, {4, 4, 13}}) {
			rows.add(new DenseInstance(1, r));
		}
		final LinearRegression model = new LinearRegression();
		model.setRidge(0);
		model.buildClassifier(rows);
		new File("/home/user/Desktop/datagen/0").mkdirs();
		SerializationHelper.write("/home/user/Desktop/datagen/0/train1587614590388ML.model", model);
		final Configuration conf = new Configuration();
		FileUtil.fullyDelete(new File("target/" + name));
		try (Writer w = org.apache.hadoop.io.SequenceFile.createWriter(conf, Writer.file(new Path("target/" + name + "/projects.seq")), Writer.keyClass(Text.class), Writer.valueClass(BytesWritable.class))) {
			for (final byte[] p : projects) {
				w.append(new Text(name), new BytesWritable(p));
			}
		}
		try (MapFile.Writer w = new MapFile.Writer(conf, new Path("target/" + name + "/ast"), MapFile.Writer.keyClass(LongWritable.class), Writer.valueClass(BytesWritable.class))) {
			for (int i = 0; i < asts.length; i++) {
				w.append(new LongWritable(i + 1), new BytesWritable(Ast.ASTRoot.newBuilder().addNamespaces(Ast.Namespace.newBuilder().addDeclarations(asts[i])).build().toByteArray()));
			}
		}
		FileUtil.fullyDelete(new File("target/out"));
		return "target/" + name;
	}

	@Test
	public void countsTheLatestSnapshotOfEachProjectAndClassifiesIt() throws Exception {
		final Ast.Declaration one = d(CLASS, new Ast.Method[] {m(s(EXPRESSION))});
		final Ast.Declaration latest = d(CLASS, new Ast.Method[] {m(s(BLOCK, s(EXPRESSION), s(BLOCK, s(EXPRESSION)))), m()},
				d(CLASS, new Ast.Method[] {m(s(EXPRESSION)), m()}, d(INTERFACE, new Ast.Method[] {m()})));
		final Code.CodeRepository repo = Code.CodeRepository.newBuilder()
				.addRevisions(Code.Revision.newBuilder().addFiles(f("A", ADDED, 1)).addFiles(f("B", ADDED, 2)).addFiles(f("C", ADDED, 4)))
				.addRevisions(Code.Revision.newBuilder().addFiles(f("A", MODIFIED, 3)).addFiles(f("B", DELETED, 2))).build();
		final String in = data("data", new byte[][] {
				Toplevel.Project.newBuilder().setProjectUrl("http://p1").addCodeRepositories(repo).build().toByteArray(),
				Toplevel.Project.newBuilder().setProjectUrl("http://p2").build().toByteArray()}, one, one, latest);
		assertEquals(0, ToolRunner.run(new Query(), new String[] {"--block", in, "target/out"}));
		assertEquals(Arrays.asList("collect[http://p1][3] = 10.0", "collect[http://p2][0] = 1.0"), Files.readAllLines(new File("target/out/part-r-00000").toPath()));
	}

	@Test
	public void usageErrorAndFailedBlockedJobReturnOne() throws Exception {
		assertEquals(1, ToolRunner.run(new Query(), new String[] {"target/data"}));
		assertEquals(1, ToolRunner.run(new Query(), new String[] {"--block", data("bad", new byte[][] {{-1}}), "target/out"}));
	}
}
