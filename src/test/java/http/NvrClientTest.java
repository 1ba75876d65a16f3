/*
 * Logs an NvrClient into an NVR DeviceStub, first with a wrong password, which gives 22 when the
 * second request is still refused, then with the right one. Then it checks the product name, and
 * that logout leaves the product status unloaded.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import stubs.DeviceStub;

public class NvrClientTest {

	@Test
	public void loginAndWrongPassword() throws Exception {
		DeviceStub stub = new DeviceStub(true);
		int port = stub.start(0);
		try {
			NvrClient client = new NvrClient();
			assertEquals(22, client.login(DvrClientTest.bookmark(4, port, "wrong"), true));
			assertEquals(0, client.login(DvrClientTest.bookmark(4, port, DeviceStub.PASSWORD), true));
			assertEquals("NetWatch", client.getProductStatus().getProductName());
			client.logout();
			assertFalse(client.getProductStatus().isLoaded());
		} finally {
			stub.stop();
		}
	}
}
