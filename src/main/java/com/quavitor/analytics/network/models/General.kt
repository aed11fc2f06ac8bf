/*
 * Wraps server replies as code, message and typed data; only code 200 counts as success.
 */
package com.quavitor.analytics.network.models

import com.google.gson.annotations.SerializedName

data class General<T>(
    @SerializedName("_code") val code: Int,
    @SerializedName("_msg") val message: String,
    @SerializedName("_data") val body: T
) {
    fun isSuccess(): Boolean = code == 200
}
