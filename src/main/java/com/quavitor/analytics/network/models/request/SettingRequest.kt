/*
 * Request body that sends key-value parameters together with the user identity fields. Both create
 * overloads read identity from StorageManager, and the pair version wraps its single entry into a
 * map and delegates to the map version.
 */
package com.quavitor.analytics.network.models.request

import com.google.gson.annotations.SerializedName
import com.quavitor.analytics.manager.StorageManager

class SettingRequest(
    apiKey: String,
    anonymousUserID: String,
    externalUserID: String? = null,
    internalUserID: String? = null,
    @SerializedName("parameters")
    val parameters: Map<String, Any>
) : BaseRequest(apiKey, anonymousUserID, externalUserID, internalUserID) {
    companion object {
        /**
         * Values are typed Any, so their JSON form depends on how Gson handles each runtime type.
         * A missing anonymous ID throws through !!.
         */
        internal fun create(storage: StorageManager, map: Map<String, Any>): SettingRequest {
            return SettingRequest(
                storage.apiKey, storage.anonymousUserID!!,
                storage.externalUserID,
                storage.internalUserID,
                map
            )
        }

        /**
         * For example, the pair "a" to 1 becomes the one-entry map {"a": 1} under "parameters".
         */
        internal fun create(storage: StorageManager, pair: Pair<String, Any>): SettingRequest {
            return create(
                storage,
                hashMapOf(pair)
            )
        }
    }
}
