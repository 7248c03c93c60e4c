/*
 * Declares the HTTP endpoints the app calls through Retrofit; each method returns a Call that the
 * caller must execute or enqueue. Paths starting with "/" keep only the scheme and host of the
 * client's base URL, while methods taking @Url use the full address given at call time. Most
 * responses are raw JsonObjects that callers read field by field. Request bodies are nested types
 * of activity classes that the Gson converter serializes.
 */
package com.evnetra.drivin.app.Retrofit;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.activities.AvailabilityActivity;
import com.evnetra.drivin.app.activities.GiveActivity;
import com.evnetra.drivin.app.activities.ReceiveActivity;
import com.evnetra.drivin.app.activities.RetiroNoProgramadoActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.model.PruebaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Query keys come from the annotation strings, not the Java names, so in getOtStatus the argument
 * "store" is sent as "ot" and "location" as "tipo_consulta".
 */
public interface RetrofitApi {

    //Llama al API con la ruta establecida
    @GET("/api/mobile/v2/chilexpress/ot_status")
    Call<JsonObject> getOtStatus(@Query("ot") String store, @Query("tipo_consulta") String location);

    //Llama al API con la ruta establecida
    @GET("/api/mobile/v2/chilexpress/sheet_status")
    Call<JsonObject> getPlanillaStatus(@Query("sheet") String store);

    /**
     * Takes the same body type as createUnscheduleSchemeId, but is tied to one route through a PUT
     * on that route's path.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/unscheduled")
    Call<JsonObject> createUnschedule(@Path("organization_id") int organizationId, @Path("route_id") int routeId, @Body RetiroNoProgramadoActivity.RequestBodyRetiro1 body);



    /**
     * Uses POST on an organization-level path with no route id.
     */
    @POST("/api/mobile/v2/organizations/{organization_id}/unscheduled")
    Call<JsonObject> createUnscheduleSchemeId(@Path("organization_id") int organizationId, @Body RetiroNoProgramadoActivity.RequestBodyRetiro1 body);

    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/give")
    Call<JsonObject> giveOrders(@Path("organization_id") int organizationId,@Path("route_id")int routeId,@Body GiveActivity.vehicle_result body);


    @GET("/api/mobile/v2/organizations/{organization_id}/give")
    Call<JsonObject> getOperationsToReceive(@Path("organization_id") int organizationId);

    @GET("/api/mobile/v2/organizations/{organization_id}/give/{id}")
    Call<JsonObject> getOrdersToReceive(@Path("organization_id") int organizationId, @Path("id") int routeId);

    /**
     * Sends the same organization and id path as getOrdersToReceive, but as a PUT with the
     * operation as its body.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/give/{id}")
    Call<JsonObject> putOrdersToReceive(@Path("organization_id") int organizationId, @Path("id") int routeId, @Body ReceiveActivity.Give_operation give_operation);


    @GET("/api/mobile/v2/organizations/{organization_id}/schemas")
    Call<JsonObject> getSchemas(@Path("organization_id") int organizationId, @Query("same_day")boolean same_day);

    /**
     * schema_id and available travel in the query string, with the boolean written as "true" or
     * "false", while jsonObject is sent as the body.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/same_day/available")
    Call<JsonObject> putAvailable(@Path("organization_id")int organizationId, @Query("schema_id") int schema_id,  @Query("available") boolean available,@Body JsonObject jsonObject);


    @GET("/api/mobile/v2/organizations/{organization_id}/users")
    Call<JsonObject> getSupervisorIds(@Path("organization_id")int organizationId);

    /**
     * current_time is added to the query, so passing 1000 gives "events.json?current_time=1000".
     */
    @POST("/api/mobile/v2/events.json")
    Call<JsonObject> sendGpsLocation(@Query("current_time") long current_time,@Body AvailabilityActivity.GpsEvents body);

    //Llamadas con URL completa

    @FormUrlEncoded
    @POST
    Call<PruebaResponse> prueba(@Url String url, @Field("modaccion")String prueba , @Header("Authorization") String s
    );
    @FormUrlEncoded
    @POST
    Call<JsonObject> registerToken(@Url String url, @Field("modaccion")String prueba , @Field("id_usuario") String user_id, @Field("token") String token
    );

    /**
     * With no path on the annotation, the whole URL is supplied per call, so this can reach a host
     * other than api_host. The request still passes through the client's interceptors and receives
     * the same headers.
     */
    @GET
    Call<JsonObject>directionsOSRM(@Url String url);

    /**
     * When the proxy comes from ApiClient, its interceptor's header() call replaces this
     * Authorization value with the account token.
     */
    @GET("/api/mobile/v2/chilexpress/settings")
    Call<JsonObject> getInfoCxp(@Header("Authorization")String auth_token);

    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/check_images")
    Call<JsonObject> check_images(@Path("organization_id") int organizationId, @Path("route_id") int routeId, @Body RoutesActivity.RequestBodyImage body);

    /**
     * The body is a free-form JsonObject, so the caller decides which fields it holds.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/address_scenarios/{address_scenario_id}/authorize")
    Call<JsonObject> authVisit(@Path("organization_id") int organizationId, @Path("address_scenario_id") int address_scenario_id, @Body JsonObject body);
}
