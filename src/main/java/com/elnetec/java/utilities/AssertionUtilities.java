/*
 * Static guard checks that throw IllegalArgumentException when a caller's parameter is invalid and
 * IllegalStateException when an object's own state is wrong. The array and collection checks go
 * down to each element: String elements must be non-empty and any other element must be non-null,
 * so a single call checks the whole container. Exception messages quote the given parameter name
 * so the failing argument can be identified.
 */
package com.elnetec.java.utilities;

import java.util.Collection;

public class AssertionUtilities {
	private AssertionUtilities() {
		/* empty constructor to prevent external construction */
	}

	/**
	 * Every other parameter check calls this first, so a null parameter is reported as null rather
	 * than as a NullPointerException.
	 */
	public static void assertParameterNotNull (final Object parameter, final String parameterName) {
		if (parameter == null) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' cannot be null.", parameterName));
		}
	}

	public static void assertParameterNotEmpty (final String parameter, final String parameterName) {
		assertParameterNotNull (parameter, parameterName);

		if (parameter.isEmpty ()) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' cannot be an empty string.", parameterName));
		}
	}

	/**
	 * A null element is not a String, so it falls to the not-null check. For example, {"a", ""}
	 * named "ids" fails with "Parameter 'ids[1]' cannot be an empty string."
	 */
	public static void assertParameterNotEmpty (final Object[] parameter, final String parameterName) {
		assertParameterNotNull (parameter, parameterName);

		if (parameter.length == 0) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' cannot be an empty array.", parameterName));
		}

		for (int index = 0; index < parameter.length; index++) {
			final Object item = parameter[index];
			if (item instanceof String) {
				assertParameterNotEmpty ((String) item, String.format ("%s[%d]", parameterName, index));
			} else {
				// Elements of other types are only checked for null; their contents are not
				// examined.
				assertParameterNotNull (item, String.format ("%s[%d]", parameterName, index));
			}
		}
	}

	/**
	 * This follows the same element rules as the array overload, but elements are reported as
	 * "name[element]" with no index, because iteration gives no position.
	 */
	public static void assertParameterNotEmpty (final Collection<?> parameter, final String parameterName) {
		assertParameterNotNull (parameter, parameterName);

		if (parameter.isEmpty ()) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' cannot be empty.", parameterName));
		}

		for (final Object item : parameter) {
			if (item instanceof String) {
				assertParameterNotEmpty ((String) item, String.format ("%s[element]", parameterName));
			} else {
				assertParameterNotNull (item, String.format ("%s[element]", parameterName));
			}
		}
	}

	public static void assertStateIsTrue (final boolean state, final String message) {
		if (!state) {
			throw new IllegalStateException (message);
		}
	}

	public static void assertStateIsFalse (final boolean state, final String message) {
		if (state) {
			throw new IllegalStateException (message);
		}
	}

	public static void assertStateIsNull (final Object state, final String message) {
		if (state != null) {
			throw new IllegalStateException (message);
		}
	}

	/**
	 * The message includes the actual value, so a false flag that was expected to be true reports
	 * "value of 'false'".
	 */
	public static void assertParameterHasState (final boolean state, final boolean expectedState, final String parameterName, final String stateName) {
		if (state != expectedState) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' has an illegal '%s' value of '%s'.", parameterName, stateName, state));
		}
	}

	public static void assertParameterHasState (final int state, final int expectedState, final String parameterName, final String stateName) {
		if (state != expectedState) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' has an illegal '%s' value of '%d'.", parameterName, stateName, state));
		}
	}

	public static void assertParameterStateIsNull (final Object state, final String parameterName, final String stateName) {
		if (state != null) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' has an non-null '%s' value of '%s'.", parameterName, stateName, state));
		}
	}

	public static void assertStateNotNull (final Object state, final String message) {
		if (state == null) {
			throw new IllegalStateException (message);
		}
	}

	/**
	 * String.matches must match the whole string. For example, "12a" fails the pattern "\\d+" even
	 * though it starts with digits.
	 */
	public static void assertParameterFormat (final String parameter, final String parameterName, final String format) {
		assertParameterNotNull (parameter, parameterName);

		if (!parameter.matches (format)) {
			throw new IllegalArgumentException (String.format ("Parameter '%s' has an invalid format.", parameterName));
		}
	}
}
