/*
 * One default-seeded random generator shared by all code in the JVM.
 */
package boa.functions;

import java.util.Random;

public class BoaMathIntrinsics {
	public static Random random = new Random();
}
