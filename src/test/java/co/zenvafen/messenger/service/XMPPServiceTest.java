/*
 * Runs the app against the BackendRunner backend and checks that its XMPP login follows the app:
 * online after launch, one keepalive per ping, offline once left idle, and online again on return.
 * The second case signs the number up on the service side before starting the app, expects the
 * login to fail, and then finds a peer's message left unacknowledged.
 */
package co.zenvafen.messenger.service;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.messages.Phones;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static co.zenvafen.messenger.messages.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The XMPP connection the service keeps for the app. */
@RunWith(BackendRunner.class)
public class XMPPServiceTest {
    private final String al = Fixtures.newNumber();
    private Phones.App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void connectionIsKeptWhileAScreenIsBoundAndDroppedWhenIdle() throws Exception {
        app = new Phones.App(al, "Al", "Ames");
        app.launch();
        await("the login", () -> Backend.isOnline(al));
        // Read only after login, so the single ping must raise it by exactly one.
        int keepalives = Backend.keepalives(al);
        app.xmpp().ping();
        await("the keepalive", () -> Backend.keepalives(al) == keepalives + 1);

        app.leave();
        await("the idle disconnect", 45, () -> !Backend.isOnline(al));
        app.comeBack();
        await("the login again", () -> Backend.isOnline(al));
    }

    @Test
    public void staleTokenIsNotLoggedIn() throws Exception {
        app = new Phones.App(al, "Al", "Ames");
        Fixtures.signUpOnService(al, "Al", "Ames");
        app.start();
        await("the login attempt", () -> Backend.loginFailures(al) > 0);
        assertFalse(Backend.isOnline(al));
        try (Phones.Peer bea = new Phones.Peer(Fixtures.newNumber(), "Bea", "Bell")) {
            bea.send("Are you there?", al);
            // Exactly one: Bea's message, since Al never came online.
            assertEquals(1, Backend.unacknowledged(al));
        }
    }
}
