/*
 * Checks ServerErrorException.parseError. The error code comes from the numeric "code" field of a
 * JSON body. It is -1 when the body is HTML, JSON without a code, or null, whatever the HTTP
 * status is.
 */
package com.valnotro.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error code that decides retries and authorization handling, read from the error body. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

	@Test
	public void errorCodeIsReadFromTheBodyOrMinusOne() {
		// Here the HTTP status is 401 and the body's code is 102; getErrorCode returns the body's
		// code.
		assertEquals(102, ServerErrorException.parseError("test", 401, "{\"code\":102,\"message\":\"invalid access token\"}").getErrorCode());
		assertEquals(-1, ServerErrorException.parseError("test", 502, "<html>Bad gateway</html>").getErrorCode());
		assertEquals(-1, ServerErrorException.parseError("test", 500, "{\"message\":\"no code\"}").getErrorCode());
		assertEquals(-1, ServerErrorException.parseError("test", 500, null).getErrorCode());
	}
}
