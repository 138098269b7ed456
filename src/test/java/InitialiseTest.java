/*
 * Checks Initialise on a Phone with LE support: it returns true and starts the worker that serves
 * later requests, asks the user to enable Bluetooth when the adapter is off, and returns false
 * when the loader has no activity or the adapter reports Bluetooth unsupported.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class InitialiseTest
{
    private final Phone phone = new Phone(true);

    @After
    public void stopWorker() throws InterruptedException
    {
        phone.stop();
    }

    @Test
    public void startsTheWorkerThatServesRequests()
    {
        assertTrue(phone.bridge.Initialise());
        phone.bridge.ListBegin();
        // Discovery reading true once Idle shows the worker took the ListBegin request.
        phone.await(() -> phone.bridge.Idle);
        assertTrue(phone.bridge.Discovery);
    }

    @Test
    public void asksTheUserToTurnBluetoothOn()
    {
        shadowOf(phone.adapter).setEnabled(false);
        assertTrue(phone.bridge.Initialise());
        // The main looper is idled first so the posted enable request has been started before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failsWithoutActivityOrAdapter()
    {
        // Each missing precondition is tried alone: the activity is restored before Bluetooth is
        // marked unsupported.
        LoaderAPI.setActivity(null);
        assertFalse(phone.bridge.Initialise());
        LoaderAPI.setActivity(phone.activity);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(phone.bridge.Initialise());
    }
}
