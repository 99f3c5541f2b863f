/*
 * Pins down the behaviour of the parameter and state assertion helpers. Each valid call must pass
 * silently. Each bad parameter must raise IllegalArgumentException with exactly the expected
 * message text. Each bad state must raise IllegalStateException.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class AssertionUtilitiesTest {

	/**
	 * Fails unless the check throws IllegalArgumentException, then compares its message character
	 * for character, so any change to message wording in AssertionUtilities breaks these tests.
	 */
	private static void assertArgumentMessage(String message, Executable check) {
		assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
	}

	@Test
	public void parameterChecks() {
		// Arrays and lists may mix element types, such as a String and an Integer; only null or
		// empty-string elements are rejected.
		assertDoesNotThrow(() -> {
			AssertionUtilities.assertParameterNotNull("x", "name");
			AssertionUtilities.assertParameterNotEmpty("x", "name");
			AssertionUtilities.assertParameterNotEmpty(new Object[] { "x", 1 }, "names");
			AssertionUtilities.assertParameterNotEmpty(Arrays.asList("x", 1), "names");
			AssertionUtilities.assertParameterFormat("12", "number", "\\d+");
			AssertionUtilities.assertParameterHasState(true, true, "name", "flag");
			AssertionUtilities.assertParameterHasState(3, 3, "name", "count");
			AssertionUtilities.assertParameterStateIsNull(null, "name", "value");
		});

		assertArgumentMessage("Parameter 'name' cannot be null.", () -> AssertionUtilities.assertParameterNotNull(null, "name"));
		// A null String is reported as null, not as empty, so the null check runs before the
		// emptiness check.
		assertArgumentMessage("Parameter 'name' cannot be null.", () -> AssertionUtilities.assertParameterNotEmpty((String) null, "name"));
		assertArgumentMessage("Parameter 'name' cannot be an empty string.", () -> AssertionUtilities.assertParameterNotEmpty("", "name"));
		assertArgumentMessage("Parameter 'names' cannot be an empty array.",
				() -> AssertionUtilities.assertParameterNotEmpty(new Object[0], "names"));
		// The bracketed index is the position of the offending element: in { "x", "" } the empty
		// string sits at index 1, giving 'names[1]'.
		assertArgumentMessage("Parameter 'names[1]' cannot be an empty string.",
				() -> AssertionUtilities.assertParameterNotEmpty(new Object[] { "x", "" }, "names"));
		// The Integer 1 at index 1 passes, so only the null at index 2 is reported.
		assertArgumentMessage("Parameter 'names[2]' cannot be null.",
				() -> AssertionUtilities.assertParameterNotEmpty(new Object[] { "x", 1, null }, "names"));
		assertArgumentMessage("Parameter 'names' cannot be empty.",
				() -> AssertionUtilities.assertParameterNotEmpty(Collections.emptyList(), "names"));
		// For collections the message uses the word 'element' instead of a numeric index.
		assertArgumentMessage("Parameter 'names[element]' cannot be null.",
				() -> AssertionUtilities.assertParameterNotEmpty(Arrays.asList("x", null), "names"));
		assertArgumentMessage("Parameter 'number' has an invalid format.",
				() -> AssertionUtilities.assertParameterFormat("12a", "number", "\\d+"));
		// The message quotes the actual value, not the expected one: 4 against an expected 3
		// reports '4'.
		assertArgumentMessage("Parameter 'name' has an illegal 'flag' value of 'false'.",
				() -> AssertionUtilities.assertParameterHasState(false, true, "name", "flag"));
		assertArgumentMessage("Parameter 'name' has an illegal 'count' value of '4'.",
				() -> AssertionUtilities.assertParameterHasState(4, 3, "name", "count"));
		assertArgumentMessage("Parameter 'name' has an non-null 'value' value of 'x'.",
				() -> AssertionUtilities.assertParameterStateIsNull("x", "name", "value"));
	}

	@Test
	public void stateChecks() {
		assertDoesNotThrow(() -> {
			AssertionUtilities.assertStateIsTrue(true, "m");
			AssertionUtilities.assertStateIsFalse(false, "m");
			AssertionUtilities.assertStateIsNull(null, "m");
			AssertionUtilities.assertStateNotNull("x", "m");
		});

		// Only assertStateIsTrue has its message checked, and the message is passed through
		// unchanged; the other three state checks are checked only for the exception type.
		assertEquals("m", assertThrows(IllegalStateException.class, () -> AssertionUtilities.assertStateIsTrue(false, "m")).getMessage());
		assertThrows(IllegalStateException.class, () -> AssertionUtilities.assertStateIsFalse(true, "m"));
		assertThrows(IllegalStateException.class, () -> AssertionUtilities.assertStateIsNull("x", "m"));
		assertThrows(IllegalStateException.class, () -> AssertionUtilities.assertStateNotNull(null, "m"));
	}
}
