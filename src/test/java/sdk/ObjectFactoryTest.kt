/*
 * Checks the container returned by SdkCore.requireObjectFactory across two merchant starts: kept
 * services, new models, JSON parsing, and what a second start clears.
 */
package sdk

import app.event.BaseEvent
import app.event.MappingIdResponse
import app.event.PaymentEvent
import app.event.ServiceBinder
import app.factory.ConfigMap
import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.tracking.ProductionTrackingConfig
import app.tracking.TrackingPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's container: services kept, models new on each get, and values that a new start clears. */
@RunWith(RobolectricTestRunner::class)
class ObjectFactoryTest {
    @Test
    fun servicesAreKeptModelsComeNewAndAStartClearsBoth() {
        startMerchant("M-FACTORY-1")
        val factory = SdkCore.requireObjectFactory()
        val manager = factory.get(EventIngestionManager::class.java)
        assertSame(manager, factory.get(EventIngestionManager::class.java))
        // The ServiceBinder holds the same ProductionTrackingConfig the factory hands out, so
        // every holder shares a kept service.
        assertSame(factory.get(ProductionTrackingConfig::class.java), factory.get(ServiceBinder::class.java).service)
        assertNotSame(factory.get(ConfigMap::class.java), factory.get(ConfigMap::class.java))
        assertNotSame(manager.createEvent("A"), manager.createEvent("A"))

        val parsed = BaseEvent.fromJson("""{"eventName": "B", "eventData": {}}""", factory, PaymentEvent::class.java)
        assertEquals("B", parsed["eventName"])
        // Text that isn't JSON yields an empty model rather than an exception.
        assertEquals("{}", BaseEvent.fromJson("not json", factory, MappingIdResponse::class.java).toJsonString())
        // The factory refuses TrackingPreferences, and runCatching captures only the exception's
        // class.
        assertEquals(IllegalArgumentException::class.java, runCatching { factory.get(TrackingPreferences::class.java) }.exceptionOrNull()?.javaClass)

        ObjectFactory.put("transactionId", "T-1")
        startMerchant("M-FACTORY-2")
        // The second start drops values put earlier, stores the new merchant id, and builds a new
        // event manager.
        assertNull(ObjectFactory.get("transactionId"))
        assertEquals("M-FACTORY-2", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        assertNotSame(manager, SdkCore.requireObjectFactory().get(EventIngestionManager::class.java))
    }
}
