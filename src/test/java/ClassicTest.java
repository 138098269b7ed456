import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ClassicTest
{
    private static final String MAC = "00:11:22:33:44:55";
    private final Phone phone = new Phone(false);
    private final SSBLRF bridge = phone.bridge;

    @After
    public void stopWorker() throws InterruptedException
    {
        phone.stop();
    }

    private BluetoothSocket connect() throws ReflectiveOperationException
    {
        bridge.Initialise();
        assertTrue(bridge.Connect("Desktop " + MAC));
        phone.awaitEvents(1);
        assertEquals(Arrays.asList("Connection true"), NativeSide.events);
        return phone.socket();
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
        InputStream device = shadowOf(connect()).getOutputStreamSink();
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes();
        assertTrue(bridge.SendData(data, data.length));
        phone.awaitEvents(2);
        assertEquals("DataSent true", NativeSide.events.get(1));
        byte[] received = new byte[data.length];
        assertEquals(data.length, device.read(received));
        assertArrayEquals(data, received);
    }

    @Test
    public void receiveReadsWaitingBytes() throws Exception
    {
        shadowOf(connect()).getInputStreamFeeder().write("OK".getBytes());
        phone.awaitEvents(2);
        assertTrue(NativeSide.events.get(1).startsWith("DataRead OK"));
    }
}
