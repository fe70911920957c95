package com.galberio.dynamic;

import java.util.HashSet;
import java.util.Set;

/**
 * A value calculated by {@link #evaluate()} from other dynamic values. Once started, it is evaluated again when a
 * value that it read with {@code get()} changes.
 */
public abstract class DerivedValue extends DynamicValue {
	/** The derived value being evaluated, or {@code null}. */
	private static DerivedValue current = null;

	/** The values read at the last evaluation. */
	private transient Set<DynamicValue> dependencies = new HashSet<DynamicValue>();
	private transient boolean started = false;
	private transient boolean evaluating = false;

	/**
	 * Constructor.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DerivedValue(DynamicParent parent, String name) {
		super(parent, name);
	}

	/**
	 * Calculate the value. What is read with {@code get()} is recorded as a dependency.
	 */
	protected abstract void evaluate();

	/**
	 * Evaluate now, and again whenever what it read changes. May be called again to evaluate at once.
	 */
	public void start() {
		started = true;
		update();
	}

	/**
	 * Stop evaluating again.
	 */
	public void stop() {
		// forgetDependencies also removes this from each value's dependants, so later changes no
		// longer reach it.
		started = false;
		forgetDependencies();
	}

	/** Stop evaluating again. */
	@Override
	public void dispose() {
		stop();
	}

	/**
	 * Let the derived values wait until {@link #play()}.
	 */
	public static void pause() {
		beginTransaction();
	}

	/**
	 * Evaluate again the derived values that waited since {@link #pause()}.
	 */
	public static void play() {
		endTransaction();
	}

	/**
	 * @return The derived value being evaluated, or {@code null}.
	 */
	static DerivedValue current() {
		return current;
	}

	/** Record a value read during the evaluation. */
	void dependsOn(DynamicValue value) {
		dependencies.add(value);
	}

	/**
	 * Evaluate again if started. A change made by the evaluation itself does not evaluate it again.
	 */
	void update() {
		// The evaluating guard stops a change made during evaluate() from starting a nested
		// evaluation of the same value.
		if (!started || evaluating) return;
		// Dependencies are rebuilt on every evaluation, so a value no longer read stops triggering
		// updates.
		forgetDependencies();
		// The outer value is restored in finally, so evaluations can nest and survive an
		// exception. Reads inside the nested evaluation count only for the inner value.
		DerivedValue outer = current;
		current = this;
		evaluating = true;
		try {
			evaluate();
		}
		finally {
			evaluating = false;
			current = outer;
		}
	}

	private void forgetDependencies() {
		for (DynamicValue value : dependencies) {
			value.forget(this);
		}
		dependencies.clear();
	}
}
