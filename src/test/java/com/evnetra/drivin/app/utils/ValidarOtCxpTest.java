/*
 * Checks that ValidarOtCxp.validar accepts digits whose last one equals the number before it
 * modulo 7, and refuses null, single-character and non-digit input.
 */
package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidarOtCxpTest {

    @Test
    public void checkDigitIsTheRestModuloSeven() {
        // 23 % 7 is 2, so 232 passes.
        assertTrue(ValidarOtCxp.validar("232"));
        assertTrue(ValidarOtCxp.validar("7234560" + (7234560L % 7)));
        assertFalse(ValidarOtCxp.validar("233"));
    }

    @Test
    public void malformedInputIsRefused() {
        assertFalse(ValidarOtCxp.validar(null));
        assertFalse(ValidarOtCxp.validar("5"));
        assertFalse(ValidarOtCxp.validar("12a4"));
    }
}
