package com.quavitor.analytics.network.api

import com.google.gson.JsonElement
import com.quavitor.analytics.network.models.General
import com.quavitor.analytics.network.models.request.AttributionRequest
import com.quavitor.analytics.network.models.request.BaseRequest
import com.quavitor.analytics.network.models.request.ReceiptRequest
import com.quavitor.analytics.network.models.request.SettingRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The SDK calls of the analytics server. The `_data` of each answer is kept as a JsonElement, whose
 * toString is its JSON, so callers can read it again as the type they expect.
 */
interface IClientApi {

    /**
     * Merges the request's parameters into the user's properties.
     */
    @POST("api/v1/sdk/set")
    suspend fun set(@Body request: SettingRequest): Response<General<JsonElement?>>

    /**
     * Stores the user's attribution.
     */
    @POST("api/v1/sdk/attribution")
    suspend fun setAttribution(@Body request: AttributionRequest): Response<General<JsonElement?>>

    /**
     * Sends the purchase receipts and answers the user's payment data.
     */
    @POST("api/v1/sdk/receipt")
    suspend fun sendReceipt(@Body request: ReceiptRequest): Response<General<JsonElement?>>

    /**
     * Answers the user's payment data.
     */
    @POST("api/v1/sdk/payments")
    suspend fun getPayments(@Body request: BaseRequest): Response<General<JsonElement?>>
}
