/*
 * Keeps a trained Weka regression together with the header giving its attribute layout, since
 * classify needs both.
 */
package boa.types.ml;

import weka.classifiers.functions.LinearRegression;
import weka.core.Instances;

public class BoaLinearRegression {
	public final LinearRegression classifier;
	public final Instances header;

	public BoaLinearRegression(final LinearRegression classifier, final Instances header) {
		this.classifier = classifier;
		this.header = header;
	}
}
