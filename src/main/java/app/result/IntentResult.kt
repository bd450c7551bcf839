/*
 * State carrying an intent URL and the package of the target app.
 */
package app.result

class IntentResult(
    val intentUrl: String,
    val targetAppPackageName: String,
) : BaseState()
