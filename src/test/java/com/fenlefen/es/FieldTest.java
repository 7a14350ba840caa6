/*
 * Checks the integer count field of the test Item type. It accepts plain digits and complete
 * ${...} or #{...} expressions, rejects trailing letters or an unclosed #{, and a later setValues
 * call replaces the earlier values.
 */
package com.fenlefen.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FieldTest {

	/**
	 * Each call builds a new connected test store, and the boolean returned by setValues is the
	 * verdict.
	 */
	private static boolean accepts(String value) {
		FieldType integer = TestStores.memoryStore().getTypeForName("Item").getFieldType("count");
		return new Field(integer, "count").setValues(List.of(new Value(value)));
	}

	@Test
	void integerFieldTakesNumbersAndExpressionsOnly() {
		assertTrue(accepts("12"));
		assertTrue(accepts("${X}"));
		assertTrue(accepts("#{x.y}"));
		assertFalse(accepts("12x"));
		assertFalse(accepts("#{abc"));
	}

	@Test
	void valuesAndCardinality() {
		Field f = new Field(TestStores.memoryStore().getTypeForName("Item").getFieldType("count"), "count");
		f.setValues(List.of(new Value("1")));
		f.setValues(new Value[] {new Value("2")});
		assertEquals("2", f.getValues()[0].getData());

		// This single-valued field type is expected to allow exactly one value.
		FieldType single = new FieldType(FieldType.STRING, null, null);
		assertEquals(1, single.getMaxValueCount());
		assertEquals(1, single.getMinValueCount());
	}
}
