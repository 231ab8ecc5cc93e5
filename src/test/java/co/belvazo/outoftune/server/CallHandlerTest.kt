/*
 * Calls CallHandler's Retrofit callbacks directly and checks which Result each outcome produces. A
 * success becomes Ok with the body, even a null one. A JSON error body becomes a ServerCallError,
 * whether its keys are snake_case or camelCase. A non-JSON error body becomes an HttpCallError,
 * and a missing response or a failed call becomes a plain CallError. Each helper gives the handler
 * a callback that stores the Result, so the test reads it back at once.
 */
package co.belvazo.outoftune.server

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.io.IOException

class CallHandlerTest {

    /**
     * Passes null for the Call and returns whatever the handler delivered; the !! fails the test
     * if onResponse delivered nothing.
     */
    private fun handle(response: Response<String>?): Result<String?, CallError> {
        var result: Result<String?, CallError>? = null
        CallHandler<String> { result = it }.onResponse(null, response)
        return result!!
    }

    /**
     * Builds an error response with the given status and an application/json body, so the JSON
     * parsing path is taken.
     */
    private fun error(code: Int, body: String): Result<String?, CallError> =
        handle(Response.error(code, ResponseBody.create(MediaType.get("application/json"), body)))

    @Test
    fun `a JSON error body becomes a ServerCallError with the server's code and message`() {
        val snake = (error(400, """{"error_code":"E42","error_message":"No such code"}""") as Err).error as ServerCallError
        assertEquals(listOf<Any>(400, "E42", "No such code"), listOf(snake.statusCode, snake.errorCode, snake.errorMessage))

        val camel = (error(409, """{"errorCode":"E7","message":"Taken"}""") as Err).error as ServerCallError
        assertEquals(listOf<Any>(409, "E7", "Taken"), listOf(camel.statusCode, camel.errorCode, camel.errorMessage))

        // An empty JSON object still yields a ServerCallError, with empty strings rather than
        // nulls for the missing code and message.
        val empty = (error(500, "{}") as Err).error as ServerCallError
        assertEquals(listOf<Any>(500, "", ""), listOf(empty.statusCode, empty.errorCode, empty.errorMessage))
    }

    @Test
    fun `a body that is not JSON gives an HttpCallError, no response or a failure a bare CallError`() {
        assertEquals(502, ((error(502, "<html>Bad gateway</html>") as Err).error as HttpCallError).statusCode)
        // assertSame on the class proves the error is exactly CallError and not one of its
        // subclasses, HttpCallError or ServerCallError.
        assertSame(CallError::class.java, (handle(null) as Err).error.javaClass)

        var failure: Result<String?, CallError>? = null
        CallHandler<String> { failure = it }.onFailure(null, IOException("offline"))
        assertSame(CallError::class.java, (failure as Err).error.javaClass)
    }

    @Test
    fun `a success hands on the body, null included`() {
        assertEquals(Ok("profile"), handle(Response.success("profile")))
        assertTrue(handle(Response.success<String>(null)) == Ok(null))
    }
}
