package com.fenlefen.es;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FieldTest {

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
}
