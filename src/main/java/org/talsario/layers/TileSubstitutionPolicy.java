/*
 * Mirrors a native integer enum. Each constant stores its native value in swigValue. The
 * no-argument constructor takes SwigNext.next and then increments it, so the three constants get
 * 0, 1 and 2 in declaration order. swigToEnum maps an int from native code back to a constant and
 * throws for values with no match.
 */
package org.talsario.layers;

public enum TileSubstitutionPolicy {
	TILE_SUBSTITUTION_POLICY_ALL,
	TILE_SUBSTITUTION_POLICY_VISIBLE,
	TILE_SUBSTITUTION_POLICY_NONE;

	public final int swigValue() {
		return swigValue;
	}

	public static TileSubstitutionPolicy swigToEnum(int swigValue) {
		TileSubstitutionPolicy[] swigValues = TileSubstitutionPolicy.class.getEnumConstants();
		// Fast path for values that equal their array position, for example 1 ->
		// TILE_SUBSTITUTION_POLICY_VISIBLE. The linear scan handles explicitly numbered constants.
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (TileSubstitutionPolicy swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException("No enum " + TileSubstitutionPolicy.class + " with value " + swigValue);
	}

	@SuppressWarnings("unused")
	TileSubstitutionPolicy() {
		this.swigValue = SwigNext.next++;
	}

	@SuppressWarnings("unused")
	TileSubstitutionPolicy(int swigValue) {
		this.swigValue = swigValue;
		// Later no-argument constants continue counting from the explicit value plus one.
		SwigNext.next = swigValue+1;
	}

	@SuppressWarnings("unused")
	TileSubstitutionPolicy(TileSubstitutionPolicy swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue+1;
	}

	public final int swigValue;

	/**
	 * The counter lives in a nested class because Java enum constructors may not read or write the
	 * enum's own non-constant static fields.
	 */
	public static class SwigNext {
		public static int next = 0;
	}
}
