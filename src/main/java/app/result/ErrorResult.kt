/*
 * Failure state carrying an error message, one kind of BaseState.
 */
package app.result

class ErrorResult(
    val errorMessage: String,
) : BaseState()
