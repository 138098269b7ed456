/*
 * Exercises the bridge over Bluetooth LE with Robolectric's adapter, device and GATT shadows:
 * scanning, connecting to the sensor's service, chunked writes, notifications and disconnect. The
 * remote side is scripted with Phone.offer or a GATT connection interceptor, and some tests wrap
 * the GATT callback to observe or alter what the bridge's own callback receives. Results are read
 * from NativeSide's ordered events, or from a SetCb listener, after waiting on Idle or an event
 * count; the After hook stops the worker.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class LowEnergyTest
{
    private static final String MAC = "00:11:22:33:44:55";
    private final Phone phone = new Phone(true);
    private final SSBLRF bridge = phone.bridge;
    /**
     * Built with null only to read the UUID fields of the sensor's service and characteristics.
     */
    private final BLE names = new BLE(null);

    @After
    public void stopWorker() throws InterruptedException
    {
        phone.stop();
    }

    /**
     * Starts a scan and returns the one LE scan callback left on the adapter shadow; calling it
     * plays an advertisement.
     */
    private BluetoothAdapter.LeScanCallback scan()
    {
        bridge.Initialise();
        bridge.ListBegin();
        phone.await(() -> bridge.Idle);
        return shadowOf(phone.adapter).getSingleLeScanCallback();
    }

    /**
     * The GATT lands in the slot during Connect, so it is read only after the first event; with an
     * unknown service UUID that event is expected to be "Connection false".
     */
    private BluetoothGatt connect(UUID service)
    {
        BluetoothGatt[] gatt = phone.offer(MAC, Phone.service(service));
        bridge.Initialise();
        assertTrue(bridge.Connect("Sensor " + MAC));
        phone.awaitEvents(1);
        return gatt[0];
    }

    @Test
    public void findReportsEachNamedDeviceOnce()
    {
        BluetoothAdapter.LeScanCallback callback = scan();
        // The third report repeats the sensor's MAC, and the expected list holds it once, so
        // within one scan a device already reported is not reported again.
        callback.onLeScan(phone.device("Sensor", MAC, BluetoothClass.Device.Major.MISC), -50, new byte[0]);
        callback.onLeScan(phone.device("Watch", "66:77:88:99:AA:BB", BluetoothClass.Device.Major.WEARABLE), -60, new byte[0]);
        callback.onLeScan(phone.adapter.getRemoteDevice(MAC), -40, new byte[0]);
        assertEquals(Arrays.asList("Device Sensor " + MAC + " false", "Device Watch 66:77:88:99:AA:BB false"), NativeSide.events);
    }

    @Test
    public void stopEndsTheScanAndANewOneReportsAgain()
    {
        scan().onLeScan(phone.device("Sensor", MAC, BluetoothClass.Device.Major.MISC), -50, new byte[0]);
        // After ListEnd no scan callback may remain; the new ListBegin registers a fresh one, and
        // the repeated MAC then counts again, giving two events in all.
        bridge.ListEnd();
        phone.await(() -> bridge.Idle);
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
        bridge.ListBegin();
        phone.await(() -> bridge.Idle);
        shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(phone.adapter.getRemoteDevice(MAC), -50, new byte[0]);
        assertEquals(2, NativeSide.events.size());
    }

    @Test
    public void setCbListenerHearsTheEvents()
    {
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // A SetCb listener receives the located device and the connection; the send and read
        // methods stay empty because this test does neither.
        bridge.SetCb(new SSBLCallbacks() {
            public void LocatedDevice(String Name, String MAC, boolean Bonded) { heard.add(Name + " " + MAC); }
            public void Connection(boolean Status) { heard.add("Connection " + Status); }
            public void DataSent(boolean Status) { }
            public void DataRead(String Data, int Size) { }
        });
        phone.offer(MAC, Phone.service(names.CAMEO3_Service_UUID));
        scan().onLeScan(phone.device("Sensor", MAC, BluetoothClass.Device.Major.MISC), -50, new byte[0]);
        bridge.Connect("Sensor " + MAC);
        // The listener's list is synchronized because it is filled off the test thread while await
        // polls it.
        phone.await(() -> heard.size() >= 2);
        assertEquals(Arrays.asList("Sensor " + MAC, "Connection true"), heard);
    }

    @Test
    public void connectTurnsNotificationsOn()
    {
        BluetoothGatt gatt = connect(names.CAMEO3_Service_UUID);
        assertEquals(Arrays.asList("Connection true"), NativeSide.events);
        assertTrue(bridge.Connected);
        // Connecting must write ENABLE_NOTIFICATION_VALUE, which turns notifications on for the
        // upstream characteristic that Phone.service gives a notification descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectFailsAndClosesWithoutTheServiceOrWhenTheLinkDrops()
    {
        // A random service UUID means the sensor lacks the expected service, so the GATT must be
        // closed and Connection false reported.
        assertTrue(shadowOf(connect(UUID.randomUUID())).isClosed());
        assertEquals(Arrays.asList("Connection false"), NativeSide.events);
        assertFalse(bridge.Connected);

        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // Second case: the right service is offered, but the wrapped callback answers service
        // discovery with a disconnect, playing a link that drops mid-connect.
        shadowOf(phone.adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            shadowOf(g).addDiscoverableService(Phone.service(names.CAMEO3_Service_UUID));
            shadowOf(g).notifyConnection(MAC);
            BluetoothGattCallback app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onServicesDiscovered(BluetoothGatt d, int status) {
                    app.onConnectionStateChange(d, 8, BluetoothGatt.STATE_DISCONNECTED);
                }
            });
        });
        // Waiting for Idle ensures the failed connect is finished before the second Connect is
        // asked.
        phone.await(() -> bridge.Idle);
        bridge.Connect("Sensor " + MAC);
        phone.awaitEvents(2);
        assertEquals("Connection false", NativeSide.events.get(1));
        assertTrue(shadowOf(gatt[0]).isClosed());
    }

    @Test
    public void findAskedDuringAConnectIsServedAfterIt()
    {
        shadowOf(phone.adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(g -> {
            // ListBegin arrives from inside the connection attempt; the scan callback appearing
            // later while the only event is "Connection true" shows the find waited for the
            // connect.
            bridge.ListBegin();
            shadowOf(g).addDiscoverableService(Phone.service(names.CAMEO3_Service_UUID));
            shadowOf(g).notifyConnection(MAC);
        });
        bridge.Initialise();
        bridge.Connect("Sensor " + MAC);
        phone.await(() -> !shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
        assertEquals(Arrays.asList("Connection true"), NativeSide.events);
    }

    @Test
    public void sendWritesChunksOfTwentyBytes()
    {
        BluetoothGatt gatt = connect(names.CAMEO3_Service_UUID);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        List<Integer> chunks = new ArrayList<>();
        // The wrapper records each written chunk's length and then hands the write on to the
        // bridge's callback, so the next chunk still follows.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                chunks.add(c.getValue().length);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        assertTrue(bridge.SendData(new byte[45], 45));
        phone.awaitEvents(2);
        // 45 bytes in chunks of at most 20: 20, 20, then 45 − 40 = 5.
        assertEquals(Arrays.asList(20, 20, 5), chunks);
        assertEquals("DataSent true", NativeSide.events.get(1));
    }

    @Test
    public void sendFailsWhenAWriteFailsTheLinkDropsOrNotConnected()
    {
        BluetoothGatt gatt = connect(names.CAMEO3_Service_UUID);
        // First failure: writeCharacteristic returns GATT_FAILURE.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        bridge.SendData(new byte[45], 45);
        phone.awaitEvents(2);
        phone.await(() -> bridge.Idle);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Second failure: writes succeed, but the first write callback is turned into a
        // disconnect.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onConnectionStateChange(g, 8, BluetoothGatt.STATE_DISCONNECTED);
            }
        });
        bridge.SendData(new byte[45], 45);
        phone.awaitEvents(3);
        phone.await(() -> bridge.Idle);
        bridge.Disconnect();
        phone.await(() -> bridge.Idle);
        // Third failure: sending after Disconnect, with no link, must still be answered with
        // DataSent false.
        bridge.SendData(new byte[5], 5);
        phone.awaitEvents(4);
        // Each of the three failures yields exactly one DataSent false after the connection event.
        assertEquals(Arrays.asList("Connection true", "DataSent false", "DataSent false", "DataSent false"), NativeSide.events);
    }

    @Test
    public void receiveHandsNotificationsOn()
    {
        BluetoothGatt gatt = connect(names.CAMEO3_Service_UUID);
        BluetoothGattCharacteristic upstream = gatt.getService(names.CAMEO3_Service_UUID).getCharacteristic(names.CAMEO3_Upstream_UUID);
        // "OK 45" is five characters, hence the length 5 in the expected DataRead line.
        upstream.setValue("OK 45");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, upstream);
        assertEquals("DataRead OK 45 5", NativeSide.events.get(1));
    }

    @Test
    public void disconnectClosesTheGatt()
    {
        BluetoothGatt gatt = connect(names.CAMEO3_Service_UUID);
        bridge.Disconnect();
        phone.await(() -> bridge.Idle);
        // Disconnect must close the GATT and clear Connected.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(bridge.Connected);
    }
}
