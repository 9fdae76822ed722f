/*
 * Expects a_3's setters to fill a_2 shifted after b: a sets a, b sets b, c sets d and d sets e,
 * leaving c and unset fields null.
 */
package com.ss.android.download.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class a_2Test {

    @Test
    public void builderCarriesItsValuesAndLeavesUnsetOnesNull() {
        a_2 built = new a_2.a_3().a("first").c("third").d("fourth").a();
        assertEquals("first", built.a);
        assertNull(built.b);
        assertNull(built.c);
        assertEquals("third", built.d);
        assertEquals("fourth", built.e);
        assertEquals("second", new a_2.a_3().b("second").a().b);
    }
}
