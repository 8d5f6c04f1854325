/*
 * Tests two other ways logout can end, each starting from a fresh number signed in against the
 * test backend and the drawer open. In the first, only the request for the device endpoint is
 * routed through a local hop that takes the request and hangs up once the user has left the app;
 * the app must show the failure toast and keep the backend token, the account and the current
 * screen. In the second, signing the same number up again on the service makes logout succeed
 * locally: the account is removed and the sign-in screen starts.
 */
package co.zenvafen.messenger.preferences;

import android.accounts.AccountManager;
import android.app.Activity;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.AuthenticationActivity;
import co.zenvafen.messenger.auth.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logout's other outcomes: the request gets no answer, or the service no longer knows the device. */
@RunWith(BackendRunner.class)
public class LogoutTest {

    /**
     * The fresh phone number each test signs in with; the backend token is looked up by it.
     */
    private String number;
    /**
     * The password AccountManager holds for the account signIn returns, compared later with the
     * token the backend still stores.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        number = Fixtures.newNumber();
        token = AccountManager.get(RuntimeEnvironment.getApplication())
                .getPassword(Fixtures.signIn(number, "Ada", "Lovelace"));
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, also after a failing one.
        Ui.closeServices();
    }

    @Test
    public void noAnswerShowsTheFailureAndKeepsEverything() throws Exception {
        Activity main = DrawerTest.openDrawer();
        // The network path to the service breaks: the request reaches a hop that hangs up without an answer.
        // It hangs up once the user has left the app.
        CountDownLatch reached = new CountDownLatch(1);
        // Released only after the activity has paused and stopped, so the hop holds the connection
        // open until the app is in the background.
        CountDownLatch left = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; closing this socket when the block ends makes
        // accept throw, which ends the hop thread.
        try (ServerSocket hangUp = new ServerSocket(0)) {
            Thread hop = new Thread(() -> {
                // Loops so that any further connection is also accepted; once both latches are at
                // zero, each later connection is closed right after its first byte.
                while (true) {
                    try (Socket socket = hangUp.accept()) {
                        // Blocks until the client sends its first byte, so reached only counts
                        // down once the request has really arrived.
                        socket.getInputStream().read();
                        reached.countDown();
                        left.await();
                    } catch (IOException | InterruptedException e) {
                        // Reached when the server socket is closed at the end of the test, which
                        // ends the loop.
                        return;
                    }
                }
            });
            hop.start();
            ProxySelector direct = ProxySelector.getDefault();
            // The default ProxySelector is shared by the whole JVM, so every URI except the device
            // endpoint goes to the saved selector and keeps reaching the backend.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return uri.toString().equals("https://api.messenger.example/device")
                            ? Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress("127.0.0.1", hangUp.getLocalPort())))
                            : direct.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            try {
                DrawerTest.confirmLogout(main);
                // The order matters: the app must be paused and stopped while the request is
                // pending, and the hang-up comes only afterwards.
                Ui.await("the request", () -> reached.getCount() == 0);
                ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
                ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
                left.countDown();
                Ui.await("the failure", () -> main.getString(R.string.logout_fail).equals(ShadowToast.getTextOfLatestToast()));
            } finally {
                // Restored even when an assertion above fails, so later tests are not routed to
                // the closed hop.
                ProxySelector.setDefault(direct);
            }
        }
        // Nothing changed on either side: the backend token is the one from sign-in, the account
        // stays, and no screen was started.
        assertEquals(token, backend.Store.tokenOf(number));
        assertEquals(1, AccountManager.get(main).getAccountsByType("co.zenvafen").length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void deviceTheServiceNoLongerKnowsIsLoggedOut() throws Exception {
        Activity main = DrawerTest.openDrawer();
        // The number signs in on another phone, which replaces this device's token.
        Fixtures.signUpOnService(number, "Ada", "Lovelace");

        // The backend no longer holds this device's token, yet logout still ends in the sign-in
        // screen.
        DrawerTest.confirmLogout(main);
        Ui.await("the sign-in screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(0, AccountManager.get(main).getAccountsByType("co.zenvafen").length);
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The backend still has a token for the number: the one the other phone got.
        assertNotNull(backend.Store.tokenOf(number));
    }
}
