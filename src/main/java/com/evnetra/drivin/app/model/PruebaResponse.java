package com.evnetra.drivin.app.model;

/**
 * Gson body of RetrofitApi.prueba, a test call whose reply nothing reads.
 */
public class PruebaResponse {
}
