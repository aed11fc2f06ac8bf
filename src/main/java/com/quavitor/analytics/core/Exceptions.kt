package com.quavitor.analytics.core

/**
 * Thrown by every call other than init and registerInstallation while the installation is not
 * registered.
 */
class NotRegisteredException : Exception("The installation is not registered. Call registerInstallation first.")

/**
 * Thrown when the installation check runs before Google Billing is connected.
 */
class BillingNotInitializedException : Exception("Google Billing is not connected.")

/**
 * Thrown when an argument such as the API key or the analytics URL is not usable.
 */
class ValueException(message: String) : Exception(message)
