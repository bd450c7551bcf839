/*
 * Supplies the caller's sub-entity id under the "subEntityId" key.
 */
package app.failure

class SubEntityIdConstraint(@JvmField val value: String) : FailureDetail("subEntityId", value) {
    override fun getValue(): Any {
        return this.value
    }
}
