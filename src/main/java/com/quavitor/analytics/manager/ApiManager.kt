package com.quavitor.analytics.manager

import com.quavitor.analytics.network.NetworkManager
import com.quavitor.analytics.network.api.IClientApi

/**
 * Gives access to the API services created by the network manager
 *
 * @param networkManager Actual implementation of network management
 */
class ApiManager(
    private val networkManager: NetworkManager
) {

    /**
     * Create API service
     *
     * @param value API service class
     * @return the service instance
     */
    private fun <T> create(value: Class<T>): T = networkManager.getService(value)!!

    // API List
    /**
     * Client API service
     *
     * @property client
     */
    val client = create(IClientApi::class.java)

}
