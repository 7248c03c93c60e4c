/*
 * Checks a code whose last digit must equal the remainder of the preceding number divided by 7;
 * for 1234, 123 mod 7 is 4, so the code is valid.
 */
package com.evnetra.drivin.app.utils;

public class ValidarOtCxp {

    public static boolean  validar(String ot) {
        boolean  valido = false;
        // Null, empty, single-character or non-numeric input yields false, because the catch
        // swallows the errors.
        try {
            if(!ot.isEmpty()) {
                int valor = ot.length();
                if(valor > 1){
                    double checkBy7 = Double.valueOf(ot.substring(valor - 1));
                    double otToInt = Double.valueOf(ot.substring(0, valor - 1));
                    double divicion = (otToInt/7.0);
                    divicion = Math.floor(divicion)*7;
                    double res = otToInt - divicion;
                    if(res == checkBy7) {
                        valido = true;
                    }
                }

            }
        }catch (Exception e) {


        }

        return  valido;
    }
}
