package com.fenverex.timr.teamtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void signInOpensHome() {
		signIn();
		assertTrue(device.activity() instanceof TimrHomeActivity);
		assertEquals(1, ((TimrApplication) device.app).getCurrentUser().getId());
	}
}
