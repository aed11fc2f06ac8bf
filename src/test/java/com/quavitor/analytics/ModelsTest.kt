/*
 * Plain JUnit checks of two client models, run without Robolectric. ReceiptSubscription grants
 * paid access when any one of its four product lists holds a valid OtterProduct, whatever the
 * other lists hold; null lists count as holding nothing. ProductDetail.Status.parse maps -1 to
 * REFUND and 1 to PAID, and it throws for a code it does not know, such as 2.
 */
package com.quavitor.analytics

import com.quavitor.analytics.network.models.client.OtterProduct
import com.quavitor.analytics.network.models.client.ProductDetail
import com.quavitor.analytics.network.models.client.ReceiptSubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {

    @Test
    fun paidAccessComesFromAValidProductInAnyStore() {
        val valid = listOf(OtterProduct("premium", true))
        val invalid = listOf(OtterProduct("premium", false))
        assertFalse(ReceiptSubscription(emptyList(), invalid, null, null).isPaidAccessAvailable())
        assertTrue(ReceiptSubscription(valid, invalid, null, null).isPaidAccessAvailable())
        assertTrue(ReceiptSubscription(emptyList(), valid, null, null).isPaidAccessAvailable())
        assertTrue(ReceiptSubscription(emptyList(), invalid, valid, invalid).isPaidAccessAvailable())
        assertTrue(ReceiptSubscription(emptyList(), invalid, null, valid).isPaidAccessAvailable())
    }

    @Test
    fun statusParsesKnownCodesAndRejectsOthers() {
        assertEquals(ProductDetail.Status.REFUND, ProductDetail.Status.parse(-1))
        assertEquals(ProductDetail.Status.PAID, ProductDetail.Status.parse(1))
        assertThrows(Exception::class.java) { ProductDetail.Status.parse(2) }
    }
}
