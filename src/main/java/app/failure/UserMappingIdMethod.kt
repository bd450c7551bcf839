/*
 * Requests the user mapping id and sends only the shared base constraints.
 */
package app.failure

import app.factory.ObjectFactory

class UserMappingIdMethod(@JvmField val objectFactory: ObjectFactory) : AppCommMethod("getUserMappingId") {
    override fun getConstraints(): List<FailureDetail> {
        return buildConstraints(objectFactory)
    }
}
