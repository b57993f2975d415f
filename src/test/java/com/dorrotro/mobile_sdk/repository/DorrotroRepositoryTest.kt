/*
 * Fetches the demo config synchronously from the local server and checks the parsed body and the
 * location headers.
 */
package com.dorrotro.mobile_sdk.repository

import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.standin.ConsentServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DorrotroRepositoryTest {

    /**
     * Lazy so that the shared server starts, and sets its base-URL property, before the repository
     * is built.
     */
    private val repository by lazy {
        ConsentServer.shared()
        DorrotroRepositoryImpl(ServiceGenerator.getInstance())
    }

    @Test
    fun fetchesTheCustomersConfigWithItsLocationHeaders() {
        val response = repository.fetchConfigSync("demo-customer", "demo-config")

        assertEquals(200, response.code())
        val config = response.body()!!
        assertEquals("demo-customer", config.customerId)
        assertEquals(setOf("12", "40", "91"), config.iab.tcf.v2.vendors.keys)
        assertEquals("#1565C0", config.palette.buttonBackgroundColor)
        // Country and region come from the server's geo.json, and the variant comes from the
        // config's own variant field.
        assertEquals("DE", response.headers()["x-dorrotro-country"])
        assertEquals("BE", response.headers()["x-dorrotro-region"])
        assertEquals("two", response.headers()["x-dorrotro-variant"])
    }
}
