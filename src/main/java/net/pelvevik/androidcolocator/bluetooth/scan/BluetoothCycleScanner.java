/*
 * Runs a cycling Bluetooth scanner on its own looper thread and forwards the devices it finds to a
 * BluetoothMessageSink. run() detects the adapter, registers broadcast receivers and then loops,
 * with handleMessage as the Handler callback. Messages 0, 1, 3 and 4 are cycle states: 1 starts an
 * LE scan, 3 starts classic discovery, 4 stops scanning, and 0 turns the adapter off. cycleToState
 * looks up the next state in ScanCycleSchedule and posts it after the current state's duration,
 * using the handler or an alarm. Each report goes through reportDevice, which either dispatches it
 * at once or queues it for flushBatch to average. Settings (201) and the running flags (100/101)
 * arrive as messages on the same handler.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.beacon.parser.IBeaconData;
import com.collection.util.SeenSet;
import net.pelvevik.androidcolocator.scan.BluetoothScanController;
import net.pelvevik.androidcolocator.bluetooth.ScanCycleSchedule;
import net.pelvevik.androidcolocator.connector.BluetoothMessageSink;
import net.pelvevik.androidcolocator.core.time.TimeSource;
import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import okio.ByteString;

/**
 * run() calls Looper.prepare and Looper.loop, so it must run on a dedicated thread and blocks
 * there until release() quits the looper; this instance is also the Handler callback for that
 * looper.
 */
public final class BluetoothCycleScanner implements BluetoothScanController {
    private static final String SHARED_PREFS_NAME = "CoLo.prefs";

    private final Context context;
    /**
     * Its handler receives what 2 for a single device, 5 for a batch and 7 for capabilities; each
     * is delivered with dispatchMessage, so it runs synchronously on the calling thread.
     */
    final BluetoothMessageSink listener;
    /**
     * Loaded from the shared preference in run() and changed by setEnabledFlag; while false,
     * startScanWhenReady never switches the adapter on.
     */
    private boolean bluetoothPermission = false;
    Handler handler;
    /**
     * True when the adapter was already on at startup; disableBluetooth then never switches it
     * off.
     */
    boolean bluetoothReady = false;
    BluetoothAdapter bluetoothAdapter;
    boolean enablingBluetooth;
    boolean disablingBluetooth;
    boolean discoverable;
    /**
     * Cleared by requestDiscoverable and set again only when the scan mode returns to
     * connectable-discoverable, so the prompt is not reissued on every scan-mode change.
     */
    boolean requestAllowed = true;
    /**
     * Set by applyScanState and cleared by stopDiscovery; flushBatch reschedules itself only while
     * this is true.
     */
    boolean cycling;
    /**
     * Settings whose state is "OFFLINE" are kept here and applied only when message 100 arrives.
     */
    private BTSettings offlineSettings;
    private AlarmManager alarmManager;
    private BroadcastReceiver bluetoothReceiver;
    private LeScanCallback leScanCallback;
    /**
     * Created in run(); durations are indexed by state number: 0 off, 1 LE scan, 3 classic
     * discovery, 4 idle.
     */
    ScanCycleSchedule cycleSchedule;
    /**
     * Scan state that startScanWhenReady stores just before it asks the adapter to turn on.
     */
    Integer pendingState;
    private boolean receiversRegistered = false;
    private BTSettings settings;
    private BatchReceiver batchReceiver;
    private CycleReceiver cycleReceiver;
    private boolean running;
    private boolean addressSent = false;
    private BluetoothType bluetoothType = BluetoothType.BT_NONE;

    SeenSet<String> seenAddresses;

    /**
     * Batching window in milliseconds; 0 means reportDevice dispatches each device at once and
     * nothing is queued.
     */
    int batchWindow = 0;

    List<Bluetooth> pendingDevices = new ArrayList<>();
    /**
     * Wall-clock time of the last flush; 0 means no flush has happened yet.
     */
    long lastBatchTime = 0;

    public BluetoothCycleScanner(final Context context, final BluetoothMessageSink listener) {
        this.context = context;
        this.listener = listener;
        seenAddresses = new SeenSet<>();
    }

    /**
     * The delay before the next state is the duration of the current one. If the schedule returns
     * the same state, nothing is scheduled and the cycle stops there. States 1 and 3 use the
     * handler; states 0 and 4, or a dead handler thread, use a wakeup alarm instead. For example,
     * with an LE duration of 5000, state 1 posts state 3 to the handler 5000 ms later.
     */
    private void cycleToState(final int thisState) {
        int nextState = cycleSchedule.nextState(thisState);

        if (nextState != thisState) {
            wrapped = false;

            // wrapped is true only when the schedule wraps back to an equal or lower state.
            if (nextState <= thisState) {
                wrapped = true;
            }

            final int delay = cycleSchedule.durationOf(thisState);
            if (thisState != 0 &&
                    thisState != 4 &&
                    isHandlerAlive()) {
                handler.sendMessageDelayed(Message.obtain(handler, nextState), delay);
            } else {
                setAlarm(nextState, delay);
            }
        }
    }

    /**
     * Every call builds the same broadcast with request code 0 and FLAG_UPDATE_CURRENT, so only
     * one cycle alarm is pending at a time; a new call replaces the earlier alarm and its
     * next_state extra.
     */
    void setAlarm(final int state, final int delay) {
        Intent intent = new Intent("net.pelvevik.androidcolocator.CYCLE");
        intent.putExtra("next_state", state);

        PendingIntent operation =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, operation);
    }

    /**
     * Merges queued reports that share an identifier into one message with their mean RSSI and
     * sends them as what 2 is replaced by what 5. It then re-arms itself while cycling.
     */
    void flushBatch() {
        // Sends only when something is queued, batching is on, and either this is the first flush
        // or more than batchWindow ms have passed since the last one.
        if (!pendingDevices.isEmpty() && batchWindow != 0 && (lastBatchTime == 0 || (System.currentTimeMillis() - lastBatchTime) > batchWindow)) {
            lastBatchTime = System.currentTimeMillis();

            Map<ByteBuffer, DeviceEntry> averagedDevices = new HashMap<>();
            // The loop removes items from pendingDevices, so it iterates over a copy to avoid a
            // ConcurrentModificationException.
            List<Bluetooth> copyOfPending = new ArrayList<>(pendingDevices);
            for (Bluetooth pendingDevice : copyOfPending) {
                if (pendingDevice == null) {
                    continue;
                }

                // byte[] compares by identity, while ByteBuffer.equals and hashCode compare the
                // remaining bytes, so equal identifiers share one map key.
                ByteBuffer id = ByteBuffer.wrap(pendingDevice.identifier.toByteArray());
                if (averagedDevices.containsKey(id)) {
                    DeviceEntry existingEntry = averagedDevices.get(id);
                    existingEntry.rssiSum += pendingDevice.rssi;
                    existingEntry.count++;

                    if (pendingDevice.scanData != null && !pendingDevice.scanData.isEmpty()) {
                        byte[] scanData = pendingDevice.scanData.get(0).toByteArray();
                        if (scanData != null && scanData.length != 0) {
                            existingEntry.scanData.add(ByteString.of(scanData));
                        }
                    }

                    averagedDevices.put(id, existingEntry);
                } else {
                    byte[] mac = pendingDevice.mac != null ? pendingDevice.mac.toByteArray() : null;
                    byte[] scanData = pendingDevice.scanData != null && !pendingDevice.scanData.isEmpty() ? pendingDevice.scanData.get(0).toByteArray() : null;
                    // The first report for an identifier supplies the tx, timestamp and mac; later
                    // reports only add RSSI, the count and their first scan record.
                    averagedDevices.put(id, new DeviceEntry(pendingDevice.rssi, pendingDevice.tx, pendingDevice.timestamp, mac, scanData));
                }

                pendingDevices.remove(pendingDevice);
            }

            ClientMessage.Builder clientMessage = new ClientMessage.Builder();

            List<Bluetooth> btMessages = new ArrayList<>();
            ByteString mac;
            for (Map.Entry<ByteBuffer, DeviceEntry> entry : averagedDevices.entrySet()) {
                if (entry.getValue().mac != null) {
                    mac = ByteString.of(entry.getValue().mac);
                } else {
                    mac = null;
                }

                // Integer division truncates: two reports of -60 and -71 give rssiSum -131, count
                // 2 and rssi -65.
                Bluetooth.Builder messageBuilder = new Bluetooth.Builder()
                        .identifier(ByteString.of(entry.getKey().array()))
                        .rssi(entry.getValue().rssiSum / entry.getValue().count)
                        .timestamp(entry.getValue().timestamp)
                        .amountAveraged(
                                entry.getValue().count);

                if (mac != null) {
                    messageBuilder.mac(mac);
                }

                if (entry.getValue().tx != null) {
                    messageBuilder.tx(entry.getValue().tx);
                }

                if (!entry.getValue().scanData.isEmpty()) {
                    List<ByteString> scanData = new ArrayList<>();
                    scanData.addAll(entry.getValue().scanData);
                    messageBuilder.scanData(scanData);
                }

                btMessages.add(messageBuilder.build());
            }

            clientMessage.bluetoothMessage(btMessages);

            Message message = Message.obtain(listener.handler, 5, clientMessage.build());
            if (listener.handler != null && message != null) {
                listener.handler.dispatchMessage(message);
            }
        }

        // Windows of up to 2000 ms re-post through the handler; longer ones use the BATCHED wakeup
        // alarm, whose receiver is registered in run().
        if (batchWindow != 0) {
            if (cycling) {
                if (batchWindow <= 2000) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flushBatch();
                        }
                    }, batchWindow);
                } else {
                    scheduleBatchAlarm();
                }
            }
        }
    }

    /**
     * Schedules the given state 2000 ms from now through the same cycle alarm as setAlarm,
     * replacing any pending one.
     */
    void scheduleStateAlarm(final int state) {
        setAlarm(state, 2000);
    }

    /**
     * Handles ACTION_FOUND broadcasts; RSSI defaults to Short.MIN_VALUE when the extra is missing,
     * and further work is handed to FoundDeviceTask.
     */
    void onDeviceFound(final Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        FoundDevice foundDevice = new FoundDevice(this, device, rssi, TimeSource.now());
        new FoundDeviceTask(this).execute(foundDevice);
    }

    /**
     * Classic devices have no other ID, so the parsed MAC serves as both identifier and mac, and
     * tx is left unset.
     */
    void reportClassicDevice(final ClassicScanResult result) {
        reportDevice(
                parseMacAddress(result.device.getAddress()),
                parseMacAddress(result.device.getAddress()),
                result.rssi,
                null,
                result.timestamp,
                result.scanRecord
        );
    }

    void reportCoLoBeacon(final CoLoBeacon beacon, final int rssi, final long timestamp) {
        reportDevice(beacon.identifier, beacon.mac, rssi, CoLoBeacon.txPower(), timestamp, null);
    }

    void reportBeacon(final byte[] identifier, final int rssi, final Integer tx, final long timestamp) {
        reportDevice(identifier, null, rssi, tx, timestamp, null);
    }

    /**
     * Pending transitions are cancelled first so that no state timed with the old durations fires
     * after the new ones are set. The LE slot is the sum of the two beacon scan times only on LE
     * hardware, e.g. 3000 + 2000 = 5000; otherwise it is 0. updateScanState then restarts the
     * cycle or turns scanning off.
     */
    private void applySettings(final BTSettings settings) {
        cancelCycling();

        int leEnquiryTime = 0;
        if (bluetoothType.level >= BluetoothType.BT_LE.level) {
            leEnquiryTime = settings.btleBeaconScanTime + settings.btleAltBeaconScanTime;
        }

        // Only slots 0, 1, 3 and 4 are set here, matching the four states that handleMessage
        // handles.
        cycleSchedule.durations[1] = leEnquiryTime;
        cycleSchedule.durations[3] = settings.btcEnquiryTime;
        cycleSchedule.durations[4] = settings.idleTime;
        cycleSchedule.durations[0] = settings.offTime;

        discoverable = settings.btcDiscoverable;

        batchWindow = settings.batchWindow;

        requestDiscoverableIfNeeded();

        updateScanState();
    }

    /**
     * ByteBuffer writes big-endian, so a 16-byte UUID yields a 20-byte identifier whose last four
     * bytes are major then minor; the short casts keep the low 16 bits, so 65535 becomes 0xFFFF.
     */
    public void handleIBeacon(IBeaconData iBeaconData, int rssi, long timestamp) {
        // UUID followed by major and minor as two shorts
        final ByteBuffer identifier = ByteBuffer.allocate(
                iBeaconData.uuid.length +
                        4);
        identifier.put(iBeaconData.uuid);

        identifier.putShort((short) iBeaconData.major());
        identifier.putShort((short) iBeaconData.minor());

        identifier.position(0);

        reportDevice(
                identifier.array(),
                null,
                rssi,
                iBeaconData.txPower(),
                timestamp,
                null
        );
    }

    /**
     * Builds a single Bluetooth message, adding mac, tx and scan data only when they are present
     * and non-empty. With batching off it is dispatched at once as what 2; otherwise it waits in
     * pendingDevices for flushBatch.
     */
    void reportDevice(final byte[] identifier, final byte[] mac, final int rssi,
                      final Integer tx, final long timestamp,
                      final byte[] scanRecord) {
        Bluetooth.Builder btMessage = new Bluetooth.Builder()
                .identifier(ByteString.of(identifier))
                .rssi(rssi)
                .timestamp(timestamp);

        if (mac != null) {
            btMessage.mac(ByteString.of(mac));
        }

        if (tx != null) {
            btMessage.tx(tx);
        }

        if (scanRecord != null && scanRecord.length != 0) {
            List<ByteString> scanData = new ArrayList<>();
            scanData.add(ByteString.of(scanRecord));
            btMessage.scanData(scanData);
        }

        Bluetooth btMessageReady = btMessage.build();

        if (batchWindow == 0) {
            Message message = Message.obtain(listener.handler, 2, btMessageReady);
            if (listener.handler != null && message != null) {
                listener.handler.dispatchMessage(message);
            }
        } else {
            pendingDevices.add(btMessageReady);
        }
    }

    /**
     * Acts only on a false-to-true change once settings exist, announcing the new capabilities and
     * restarting the cycle; turning the flag off only records it.
     */
    @Override
    public void setEnabledFlag(final boolean enabled) {
        boolean oldPermState = bluetoothPermission;
        bluetoothPermission = enabled;

        if (bluetoothPermission && settings != null && oldPermState != bluetoothPermission) {
            sendCapabilities();
            updateScanState();
        }
    }

    /**
     * Needs coarse or fine location permission. If the adapter is on, the scan starts now; if it
     * is off and permission is held, the state is remembered and the adapter is asked to turn on.
     * Otherwise nothing starts, but handleMessage still schedules the next state.
     */
    private void startScanWhenReady(final int scanType) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                applyScanState(scanType);
            } else if (bluetoothAdapter != null && bluetoothPermission) {
                pendingState = scanType;
                bluetoothAdapter.enable();
                enablingBluetooth = true;
            }
        }
    }

    private void registerAction(final String action) {
        IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Returns false and drops the message when the handler, its looper or the looper thread is
     * gone, or when the message is null.
     */
    static boolean postMessage(final Handler handler, final Message message) {
        boolean success = false;

        if (handler != null && handler.getLooper() != null && handler.getLooper().getThread().isAlive() && message != null) {
            handler.sendMessage(message);
            success = true;
        }

        return success;
    }

    /**
     * Both scan states first stop any running scan. State 1 also cancels classic discovery before
     * the LE scan starts. Any other value starts nothing, but cycling is still set and batch
     * flushing is armed.
     */
    private void applyScanState(final int scanState) {
        switch (scanState) {
            case 1:
                stopDiscovery();

                if (bluetoothType.level >= BluetoothType.BT_LE.level && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                break;
            case 3:
                stopDiscovery();

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.startDiscovery();
                }
                break;
        }

        cycling = true;

        if (batchWindow != 0) {
            if (cycling) {
                if (batchWindow <= 2000) {
                    // Short batch intervals
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flushBatch();
                        }
                    }, batchWindow);
                } else {
                    scheduleBatchAlarm();
                }
            }
        }
    }

    /**
     * Runs on scan-mode broadcasts: reaching connectable-discoverable re-allows requests, and
     * leaving it triggers one new request while discoverability is wanted.
     */
    void onScanModeChanged() {
        if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            requestAllowed = true;
        } else if (discoverable && requestAllowed) {
            requestDiscoverable();
        }
    }

    /**
     * Splits on ':' and parses each piece as hex, so "0A:1B:2C:3D:4E:FF" gives six bytes, with FF
     * stored as the byte -1; a count other than six throws, and a non-hex piece throws
     * NumberFormatException.
     */
    private static byte[] parseMacAddress(final String address) {
        String[] pieces = address.split(":");

        if (pieces.length != 6)
            throw new IllegalArgumentException("Specified MAC Address must contain 12 hex digits" +
                    " separated pairwise by :'s.");

        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            int value = Integer.parseInt(pieces[i], 16);
            mac[i] = (byte) value;
        }

        return mac;
    }

    /**
     * Intent matching ignores extras, so an intent with the same action and request code matches
     * the one from setAlarm; the BATCHED alarm is not cancelled here.
     */
    private void cancelAlarm() {
        if (alarmManager != null) {
            Intent intent = new Intent("net.pelvevik.androidcolocator.CYCLE");
            PendingIntent operation =
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(operation);
        }
    }

    @Override
    public void stopScanning() {
        cancelCycling();

        disableBluetooth();
    }

    @Override
    public void restartScanning() {
        cancelCycling();

        requestDiscoverableIfNeeded();

        updateScanState();
    }

    /**
     * btleScan needs LE hardware. When permission is missing and the adapter is absent or off, all
     * scan and advertise flags are false. btleAdvert is always false. The result is sent as what
     * 7.
     */
    void sendCapabilities() {
        Capability.Builder capabilities = new Capability.Builder();// Set of btCapabilities

        if (bluetoothType.level >= BluetoothType.BT_LE.level) {
            capabilities.btleScan = true;
        }

        boolean restrictUse = (!bluetoothPermission && (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()));

        if (restrictUse) {
            capabilities.btcScan = false;
            capabilities.btcAdvert = false;
            capabilities.btleScan = false;
        } else {
            capabilities.btcScan = true;
            capabilities.btcAdvert = true;
        }

        capabilities.btleAdvert = false;

        Message message = Message.obtain(listener.handler, 7, capabilities.build());
        if (listener.handler != null && message != null) {
            listener.handler.dispatchMessage(message);
        }
    }

    /**
     * Uses request code 0 as setAlarm does, but the different action makes it a distinct
     * PendingIntent, so the two alarms do not replace each other.
     */
    void scheduleBatchAlarm() {
        Intent intent = new Intent("net.pelvevik.androidcolocator.BATCHED");

        PendingIntent operation =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + batchWindow, operation);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    private boolean isHandlerAlive() {
        return handler != null && handler.getLooper() != null && handler.getLooper().getThread() != null && handler.getLooper().getThread().isAlive();
    }

    /**
     * Prompts only if discoverability is wanted, the adapter exists, the scanner may turn it on or
     * it is already on, and it is not discoverable yet.
     */
    private void requestDiscoverableIfNeeded() {
        if (discoverable && bluetoothAdapter != null) {
            if (bluetoothPermission || bluetoothAdapter.isEnabled()) {
                if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    requestDiscoverable();
                }
            }
        }
    }

    /**
     * Starts the cycle at the state after 0 when a schedule exists, the LE or classic duration is
     * positive, the adapter may be used or was already on, and location permission is held.
     * Otherwise it stops scanning and switches off an adapter it turned on.
     */
    void updateScanState() {
        if (cycleSchedule != null && (cycleSchedule.durationOf(1) > 0 ||
                cycleSchedule.durationOf(3) > 0) && (bluetoothPermission || bluetoothReady) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            postMessage(handler, Message.obtain(handler, cycleSchedule.nextState(0)));
            requestDiscoverableIfNeeded();
        } else {
            stopDiscovery();
            disableBluetooth();
        }
    }

    // Scan state
    private boolean wrapped;

    /**
     * Asks for 3600 seconds of discoverability; FLAG_ACTIVITY_NEW_TASK is required because the
     * context may not be an Activity.
     */
    void requestDiscoverable() {
        requestAllowed = false;

        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Fallback for pre-LE platforms or hardware without LE: any adapter found counts as classic
     * only.
     */
    private void detectBluetoothAdapter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            bluetoothType = BluetoothType.BT_NONE;
        } else {
            bluetoothType = BluetoothType.BT_CLASSIC;
        }
    }

    /**
     * Sends this adapter's own MAC once per running session, with rssi, tx and timestamp 0;
     * message 101 clears addressSent so the next session sends it again.
     */
    void reportOwnAddress() {
        if (bluetoothType != BluetoothType.BT_NONE && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && running && !addressSent) {
            String address = bluetoothAdapter.getAddress();
            if (address != null) {
                byte[] macAddress = parseMacAddress(address);
                reportDevice(macAddress, null, 0, 0, 0, null);
                addressSent = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void stopLeScan() {
        if (bluetoothType.level >= BluetoothType.BT_LE.level) {
            if (bluetoothAdapter != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * Stops scanning, then switches the adapter off only if it was not already on when run()
     * started.
     */
    private void disableBluetooth() {
        stopDiscovery();

        if (!bluetoothReady && bluetoothAdapter != null) {
            disablingBluetooth = true;
            bluetoothAdapter.disable();
        }
    }

    // Clears the seen addresses and runs a fresh classic discovery before resuming the cycle
    void restartDiscovery() {
        cancelCycling();
        // The item list and the size and head counters are reset together so that the SeenSet
        // starts empty.
        seenAddresses.items.clear();
        seenAddresses.size = 0;
        seenAddresses.head = 0;
        stopLeScan();
        bluetoothAdapter.startDiscovery();
        // The cycle resumes 5000 ms later from the state after 0, which gives the fresh classic
        // discovery that long to run.
        handler.sendMessageDelayed(Message.obtain(handler, cycleSchedule.nextState(0)), 5000L);
    }

    private void stopDiscovery() {
        // Cleared first, so an armed flushBatch stops re-arming itself even if the adapter is null
        // or permission is missing.
        cycling = false;

        if (bluetoothAdapter != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            bluetoothAdapter.cancelDiscovery();

        if (bluetoothType.level >= BluetoothType.BT_LE.level && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            stopLeScan();
    }

    /**
     * Removes queued state messages and the cycle alarm, but not the batch flush runnables or the
     * BATCHED alarm.
     */
    void cancelCycling() {
        if (isHandlerAlive()) {
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(0);
        }

        cancelAlarm();
    }

    /**
     * Cancels the cycle, unregisters the receivers while ignoring IllegalArgumentException for one
     * that is not registered, and switches off an adapter it turned on. Quitting the looper last
     * makes Looper.loop in run() return.
     */
    @Override
    public void release() {
        cancelCycling();

        if (cycleReceiver != null) {
            try {
                context.unregisterReceiver(cycleReceiver);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }

        if (batchReceiver != null) {
            try {
                context.unregisterReceiver(batchReceiver);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }

        cancelAlarm();

        if (receiversRegistered) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                // ignore
            }
            receiversRegistered = false;
        }

        disableBluetooth();

        if (handler != null && handler.getLooper() != null) {
            handler.getLooper().quit();
        }
    }

    /**
     * States 1 and 3 start a scan and then schedule their successor; 4 stops scanning and 0
     * switches the adapter off before they do the same. 100 ends the running session and falls
     * back to the offline settings if any were received; 101 starts a session. Returning true
     * means Handler.handleMessage is never called.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                startScanWhenReady(1);
                cycleToState(1);
                break;
            case 3:
                startScanWhenReady(3);
                cycleToState(3);
                break;
            case 4:
                stopDiscovery();
                cycleToState(4);
                break;
            case 0:
                disableBluetooth();
                cycleToState(0);
                break;
            case 201: {
                BTSettings settings = (BTSettings) msg.obj;

                // Writing the constant first means a null state counts as online instead of
                // throwing.
                if ("OFFLINE".equals(settings.state)) {
                    offlineSettings = settings;
                } else {
                    this.settings = settings;
                    applySettings(this.settings);
                }

                sendCapabilities();

                break;
            }
            case 100:
                running = false;
                if (offlineSettings != null) {
                    cancelCycling();
                    settings = offlineSettings;
                    applySettings(offlineSettings);
                } else {
                    settings = null;
                }

                break;
            case 101:
                running = true;
                addressSent = false;
                reportOwnAddress();
                break;
        }
        return true;
    }

    @Override
    public void run() {
        // The preference is stored as a string; anything other than "true" in any letter case,
        // including a missing value, means false.
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        bluetoothPermission = "true".equalsIgnoreCase(prefs.getString("colocator_bt_permission", ""));

        // The Handler must be created after Looper.prepare so that it binds to this thread's
        // looper; messages are handled only once Looper.loop runs below.
        Looper.prepare();
        handler = new Handler(this);

        // Without location permission the type stays BT_NONE and no adapter is looked up, so
        // bluetoothReady ends up false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            bluetoothType = BluetoothType.BT_NONE;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bluetoothType = BluetoothType.BT_LE;

                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    leScanCallback = new LeScanCallback(this);
                } else {
                    detectBluetoothAdapter();
                }
            } else {
                detectBluetoothAdapter();
            }
        }

        bluetoothReady = bluetoothType != BluetoothType.BT_NONE && bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        bluetoothReceiver = new BluetoothStateReceiver(this);

        // The four adapter broadcasts are registered only with location permission;
        // receiversRegistered records this so release unregisters only what was registered.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            registerAction(BluetoothDevice.ACTION_FOUND);
            registerAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            receiversRegistered = true;
        }

        // Called after the handler exists, so getHandler() already returns it at that point.
        listener.register(this);

        // The schedule and alarm manager are set before Looper.loop, so every state or settings
        // message handled on this thread finds them ready.
        cycleSchedule = new ScanCycleSchedule(5);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        cycleReceiver = new CycleReceiver(this);
        IntentFilter cycleFilter = new IntentFilter("net.pelvevik.androidcolocator.CYCLE");
        context.registerReceiver(cycleReceiver, cycleFilter);

        batchReceiver = new BatchReceiver(this);
        IntentFilter batchFilter = new IntentFilter("net.pelvevik.androidcolocator.BATCHED");
        context.registerReceiver(batchReceiver, batchFilter);

        Looper.loop();
    }
}
