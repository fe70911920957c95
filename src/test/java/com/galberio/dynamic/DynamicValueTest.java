/*
 * Checks when a derived value evaluates again after the dynamic values it reads change. The rules
 * covered are: get records a dependency and getStatic does not, the dependencies are those read in
 * the last evaluation, and a transaction or pause holds evaluations back until the outermost end.
 * Disposing the parent stops a derived value until it is started again, and an evaluation that
 * changes what it read runs only once.
 */
package com.galberio.dynamic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of dynamic and derived values. */
public class DynamicValueTest {

	/** Counts its evaluations and keeps the sum it read. */
	private static class Sum extends DerivedValue {
		private final DynamicInt a;
		private final DynamicInt b;
		/**
		 * The tests read count and sum after each set, to see whether evaluate ran and what it
		 * read.
		 */
		int count = 0;
		int sum;

		Sum(DynamicParent parent, DynamicInt a, DynamicInt b) {
			super(parent, "sum");
			this.a = a;
			this.b = b;
		}

		@Override
		protected void evaluate() {
			count++;
			// a is read with get and so becomes a dependency; b is read with getStatic, so setting
			// only b never runs evaluate again.
			sum = a.get() + b.getStatic();
		}
	}

	@Test
	public void getRecordsDependencyGetStaticDoesNot() {
		DynamicInt a = new DynamicInt(null, "a");
		DynamicInt b = new DynamicInt(null, "b");
		Sum sum = new Sum(null, a, b);
		// start evaluates once, so count is 1 before any set; a.set(2) makes it 2, with sum 2 + 0.
		sum.start();
		a.set(2);
		assertEquals(2, sum.count);
		assertEquals(2, sum.sum);
		b.set(5);
		assertEquals(2, sum.count);
		// Setting a to the 2 it already holds is expected not to evaluate again.
		a.set(2);
		assertEquals("same value changes nothing", 2, sum.count);
	}

	@Test
	public void dependenciesAreThoseOfTheLastEvaluation() {
		final DynamicBoolean useA = new DynamicBoolean(null, "useA", true);
		final DynamicInt a = new DynamicInt(null, "a");
		final DynamicInt b = new DynamicInt(null, "b");
		final int[] count = { 0 };
		new DerivedValue(null, "choice") {
			@Override
			protected void evaluate() {
				count[0]++;
				// The first evaluation reads useA and a; after useA.set(false) the second one
				// reads useA and b. So a.set(1) leaves count at 2, while b.set(1) raises it to 3.
				if (useA.get()) a.get();
				else b.get();
			}
		}.start();
		useA.set(false);
		a.set(1);
		assertEquals(2, count[0]);
		b.set(1);
		assertEquals(3, count[0]);
	}

	@Test
	public void transactionAndPauseWaitForTheOutermostEnd() {
		DynamicInt a = new DynamicInt(null, "a");
		Sum sum = new Sum(null, a, new DynamicInt(null, "b"));
		sum.start();
		// The transaction is opened around the pause, so play alone is expected to run nothing.
		// endTransaction then runs one evaluation for both sets: count goes from 1 to 2 and sum
		// reads the final 2.
		DynamicValue.beginTransaction();
		DerivedValue.pause();
		a.set(1);
		a.set(2);
		DerivedValue.play();
		assertEquals(1, sum.count);
		DynamicValue.endTransaction();
		assertEquals(2, sum.count);
		assertEquals(2, sum.sum);
	}

	@Test
	public void disposedParentStopsItsDerivedValuesUntilStartedAgain() {
		DynamicParentImpl parent = new DynamicParentImpl();
		DynamicInt a = new DynamicInt(parent, "a");
		Sum sum = new Sum(parent, a, new DynamicInt(parent, "b"));
		sum.start();
		// After dispose, a.set(3) does not evaluate. start evaluates at once and reads 3, and it
		// registers the dependency again, so a.set(4) gives 4.
		parent.dispose();
		a.set(3);
		assertEquals(1, sum.count);
		sum.start();
		assertEquals(3, sum.sum);
		a.set(4);
		assertEquals(4, sum.sum);
	}

	@Test
	public void derivedValueSettingWhatItReadsDoesNotLoop() {
		final DynamicList<String> lines = new DynamicList<String>(null, "lines");
		final int[] count = { 0 };
		new DerivedValue(null, "text") {
			@Override
			protected void evaluate() {
				count[0]++;
				// evaluate adds "name" only when the list lacks it. clear causes one evaluation
				// that adds it back, and that add is expected not to cause another, so count is 2
				// and size is 1.
				if (!lines.contains("name")) lines.add("name");
			}
		}.start();
		assertEquals(1, count[0]);
		lines.clear();
		assertEquals(2, count[0]);
		assertEquals(1, lines.size());
	}
}
