/*
 * Drives the bridge over Classic Bluetooth under Robolectric, with a Phone built without LE
 * support, and checks each request against the event lines that NativeSide records in order. Every
 * test calls Initialise first, then waits on the bridge's Idle flag or on an event count, because
 * the worker answers asynchronously. The After hook interrupts and joins that worker so it does
 * not outlast the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass.Device.Major;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ClassicTest
{
    /**
     * Connect is handed the device name and this MAC joined by one space, as in "Desktop
     * 00:11:22:33:44:55".
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Phone phone = new Phone(false);
    private final SSBLRF bridge = phone.bridge;

    @After
    public void stopWorker() throws InterruptedException
    {
        phone.stop();
    }

    /**
     * Shared setup for the socket tests: connect, wait for the single "Connection true" event,
     * then pull the RFCOMM socket out of the live worker by reflection, so any later event sits at
     * index 1.
     */
    private BluetoothSocket connect() throws ReflectiveOperationException
    {
        bridge.Initialise();
        assertTrue(bridge.Connect("Desktop " + MAC));
        phone.awaitEvents(1);
        assertEquals(Arrays.asList("Connection true"), NativeSide.events);
        return phone.socket();
    }

    @Test
    public void findReportsPairedAndFoundComputers()
    {
        // Only the bonded set is seeded; its device has class PHONE, yet the expected events list
        // it first and marked true.
        shadowOf(phone.adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone.device("Paired", MAC, Major.PHONE))));
        bridge.Initialise();
        bridge.ListBegin();
        // Waiting for Idle lets the worker start discovery before the broadcasts are sent.
        phone.await(() -> bridge.Idle);
        for (BluetoothDevice found : Arrays.asList(phone.device("Desktop", "66:77:88:99:AA:BB", Major.COMPUTER),
                phone.device("Headset", "66:77:88:99:AA:CC", Major.AUDIO_VIDEO))) {
            // One COMPUTER and one AUDIO_VIDEO device are announced; the expected list keeps only
            // the computer, marked not bonded.
            phone.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Broadcast receivers run on the main looper, so idling it delivers both intents before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Device Paired " + MAC + " true", "Device Desktop 66:77:88:99:AA:BB false"), NativeSide.events);
    }

    @Test
    public void stopEndsDiscovery()
    {
        bridge.Initialise();
        // ListEnd with no discovery running must still leave the bridge Idle; the begin and end
        // pair that follows must switch the adapter's discovering state on and then off.
        bridge.ListEnd();
        phone.await(() -> bridge.Idle);
        bridge.ListBegin();
        phone.await(() -> bridge.Idle);
        assertTrue(phone.adapter.isDiscovering());
        bridge.ListEnd();
        phone.await(() -> bridge.Idle);
        assertFalse(phone.adapter.isDiscovering());
    }

    @Test
    public void connectOpensTheSocket() throws Exception
    {
        assertTrue(connect().isConnected());
        assertTrue(bridge.Connected);
    }

    @Test
    public void sendWritesTheWholeBuffer() throws Exception
    {
        // The socket's output sink yields what the remote end would read, so the bytes SendData
        // writes appear here.
        InputStream device = shadowOf(connect()).getOutputStreamSink();
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes();
        assertTrue(bridge.SendData(data, data.length));
        // Two events: the connection, then DataSent.
        phone.awaitEvents(2);
        assertEquals("DataSent true", NativeSide.events.get(1));
        byte[] received = new byte[data.length];
        assertEquals(data.length, device.read(received));
        assertArrayEquals(data, received);
    }

    @Test
    public void receiveReadsWaitingBytes() throws Exception
    {
        // Writing into the socket's input feeder plays the remote end sending two bytes; the
        // expected line carries the text and its length, 2.
        shadowOf(connect()).getInputStreamFeeder().write("OK".getBytes());
        phone.awaitEvents(2);
        assertEquals("DataRead OK 2", NativeSide.events.get(1));
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception
    {
        BluetoothSocket socket = connect();
        // Disconnect is served asynchronously; once Idle, both the socket and the Connected flag
        // must read false.
        bridge.Disconnect();
        phone.await(() -> bridge.Idle);
        assertFalse(socket.isConnected());
        assertFalse(bridge.Connected);
    }
}
