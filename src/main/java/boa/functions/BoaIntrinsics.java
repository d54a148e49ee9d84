/*
 * Query helpers. load pairs a serialized Weka linear regression, read through the Hadoop file
 * system, with a header built from a tuple's field names. classify runs a feature array through
 * that pair. getSnapshot replays a repository's revisions into the files still present at the end.
 */
package boa.functions;

import boa.runtime.Tuple;
import boa.types.Code;
import boa.types.Diff;
import boa.types.ml.BoaLinearRegression;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

import weka.classifiers.functions.LinearRegression;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class BoaIntrinsics {
	/** The model's inputs are the tuple's fields, its class a number after them. */
	public static BoaLinearRegression load(final String path, final Tuple tuple) throws Exception {
		final Path p = new Path(path);
		try (InputStream in = p.getFileSystem(new Configuration()).open(p)) {
			// Each field becomes a numeric attribute in field order, followed by the class
			// attribute, so feature i passed to classify must match field i.
			final ArrayList<Attribute> attributes = new ArrayList<>();
			for (final String name : tuple.getFieldNames()) {
				attributes.add(new Attribute(name));
			}
			attributes.add(new Attribute("class"));
			final Instances header = new Instances("model", attributes, 0);
			header.setClassIndex(attributes.size() - 1);
			return new BoaLinearRegression((LinearRegression) SerializationHelper.read(in), header);
		}
	}

	public static double classify(final BoaLinearRegression model, final long[] features) throws Exception {
		// There is one slot more than the features, for the class. That slot stays missing because
		// it is what the model predicts, and setting the dataset gives the instance the header's
		// attribute layout.
		final Instance instance = new DenseInstance(features.length + 1);
		instance.setDataset(model.header);
		for (int i = 0; i < features.length; i++) {
			instance.setValue(i, features[i]);
		}
		return model.classifier.classifyInstance(instance);
	}

	/** The files standing after the repository's last revision. */
	public static Diff.ChangedFile[] getSnapshot(final Code.CodeRepository repository) {
		// Insertion order keeps each name at the position where it was first added, while a later
		// change replaces the stored file. For example, revision one adds A(1), B(2) and C(4), and
		// revision two modifies A to key 3 and deletes B, which gives [A key 3, C key 4].
		final Map<String, Diff.ChangedFile> files = new LinkedHashMap<>();
		for (final Code.Revision revision : repository.getRevisionsList()) {
			for (final Diff.ChangedFile file : revision.getFilesList()) {
				if (file.getChange() == Diff.ChangedFile.ChangeKind.DELETED) {
					files.remove(file.getName());
				} else {
					files.put(file.getName(), file);
				}
			}
		}
		return files.values().toArray(new Diff.ChangedFile[0]);
	}
}
