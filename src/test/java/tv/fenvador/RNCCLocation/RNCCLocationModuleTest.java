/*
 * Follows one React Native session against ServerStandIn. It starts with a url and key, then
 * checks that the service connects and scans, that the Bluetooth permission dialog works and its
 * answer is stored, and that stopping closes the connection.
 */
package tv.fenvador.RNCCLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import net.pelvevik.androidcolocator.example.Host;
import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.stubs.PlainReadableMap;
import net.pelvevik.androidcolocator.stubs.ServerStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RNCCLocationModuleTest {
    @Test
    public void startAskStop() throws Exception {
        ServerStandIn server = new ServerStandIn(new BTSettings("ONLINE", 1000, 0, 0, 0, 0, 0, false));
        Activity activity = Host.android();
        RNCCLocationModule module = Host.reactNative(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The key passed here must come back as the one the server recorded for the connection.
        module.start(new PlainReadableMap().with("url", server.url()).with("key", "secret"));
        ServiceController<CoLocatorService> controller = Host.startRequestedService();
        CoLocatorService service = controller.get();
        Host.await(() -> service.connector.connected);
        Host.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        assertEquals("secret", server.keys.get(0));
        // start is expected to bind the service as well as start it, leaving one bound connection.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        Host.await(() -> server.received.stream().anyMatch(message -> message.capability != null));
        // Clearing after the first capability message means the later wait can only match one sent
        // after the permission answer.
        server.received.clear();
        module.requestBtPermissionIfRequired();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click queued, which writes the preference.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences("CoLo.prefs", Context.MODE_PRIVATE);
        assertEquals("true", prefs.getString("colocator_bt_permission", null));
        // The answer reached the scanner, which sends its capabilities again.
        Host.await(() -> server.received.stream().anyMatch(message -> message.capability != null));
        // With the answer stored, a second request must show no dialog.
        ShadowAlertDialog.reset();
        module.requestBtPermissionIfRequired();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        module.stop();
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        controller.destroy();
        // Destroying the service must close its connection before the server is stopped.
        Host.await(() -> server.getConnections().isEmpty());
        server.stop();
    }
}
