/*
 * Runs a supplier and returns null if it throws any Exception, so a null result cannot be told
 * apart from a failure.
 */
package com.ixvara.mementofx.utils;

import java.util.function.Supplier;

public class SafeOp {

    public static <R> R safe(Supplier<R> function){
        try{
            return function.get();
        }catch(Exception ignored){

        }
        return null;
    }
}
