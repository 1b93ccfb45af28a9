package com.belbeno.console;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConsoleStartTest {

    @Test
    public void requestWithoutSignInIsRefused() throws Exception {
        assertEquals(403, RunningConsole.anonymous().get("/conductor-service/api/workflows/").status);
        assertEquals(200, RunningConsole.signIn("start").get("/conductor-service/api/workflows/").status);
    }
}
