/*
 * Checks that setting an error after another one gives the same message as setting it alone after
 * a clear.
 */
package sys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorStateTest {

	@Test
	public void aNewErrorReplacesThePreviousMessage() {
		// ErrorState is static, so it is cleared first and again at the end.
		ErrorState.clearError();
		ErrorState.setError(ErrorState.ERR_45_STREAM_ERR);
		String alone = ErrorState.getErrorMessage();
		ErrorState.setError(ErrorState.ERR_46_STREAM_OPEN_ERR);
		ErrorState.setError(ErrorState.ERR_45_STREAM_ERR);
		assertEquals(alone, ErrorState.getErrorMessage());
		ErrorState.clearError();
	}
}
