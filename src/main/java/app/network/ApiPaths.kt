package app.network

import app.factory.ObjectFactory

/**
 * The factory argument is unused, so the path is the same for every environment.
 */
internal object ApiPaths {
    /** The path of the payment gateway's APIs on the API hosts. */
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String = "/apis/pg"
}
