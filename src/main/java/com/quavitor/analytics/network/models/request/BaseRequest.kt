/*
 * Holds the identity fields every request body carries, which Gson writes under the listed keys.
 * Subclasses extend it to add their own payload.
 */
package com.quavitor.analytics.network.models.request

import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.manager.StorageManager

open class BaseRequest(
    @SerializedName("_api_key")
    val apiKey: String,
    @SerializedName("anonymous_id")
    val anonymousUserID: String,
    @SerializedName("external_user_id")
    val externalUserID: String? = null,
    @SerializedName("internal_user_id")
    val internalUserID: String? = null,
) {

    companion object {
        /**
         * Copies all four values from storage. A null anonymous ID throws through !!, while
         * external and internal IDs may be null.
         */
        internal fun build(storage: StorageManager): BaseRequest {
            return BaseRequest(
                storage.apiKey, storage.anonymousUserID!!,
                storage.externalUserID,
                storage.internalUserID
            )
        }
    }
}
