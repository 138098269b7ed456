import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part, shared by the example and the tests: an activity handed to the loader, a phone
 * with or without Bluetooth LE and its adapter on, and remote devices played by Robolectric's shadows.
 */
class Phone
{
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final SSBLRF bridge = new SSBLRF();

    Phone(boolean lowEnergy)
    {
        // events is static, so it is cleared for every test.
        NativeSide.events.clear();
        LoaderAPI.setActivity(activity);
        // This flag decides whether the bridge uses LE or Classic.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, lowEnergy);
        // With the adapter on, Initialise does not ask the user to enable Bluetooth.
        // InitialiseTest turns it off to get that request.
        shadowOf(adapter).setEnabled(true);
    }

    /** Runs the work posted to the UI thread until done holds, for ten seconds at most. */
    void await(BooleanSupplier done)
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // done is sampled before the looper runs. Once it holds, the UI work posted up to that
            // point still runs once more before returning.
            boolean finished = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (finished) {
                return;
            }
            // An interrupt ends the wait early and the call fails.
            try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
        fail("timed out; the native side received " + NativeSide.events);
    }

    /** Waits for the native side to have received count events. */
    void awaitEvents(int count)
    {
        await(() -> NativeSide.events.size() >= count);
    }

    BluetoothDevice device(String name, String mac, int majorClass)
    {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The major class is what Classic discovery filters on: a computer is reported, a headset
        // is not.
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        return device;
    }

    /** Makes the LE device at mac answer a GATT connect offering the service; returns where the GATT lands. */
    BluetoothGatt[] offer(String mac, BluetoothGattService service)
    {
        // An array, because the lambda cannot assign a local. gatt[0] stays null until a connect
        // reaches this device.
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            shadowOf(g).addDiscoverableService(service);
            // This reports the connection to the GATT callback that the bridge registered.
            shadowOf(g).notifyConnection(mac);
        });
        return gatt;
    }

    /** A GATT service with the upstream (notifying) and downstream (writable) characteristics. */
    static BluetoothGattService service(UUID uuid)
    {
        BLE names = new BLE(null);
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic up = new BluetoothGattCharacteristic(names.CAMEO3_Upstream_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor must exist for connect to write the notification value to it.
        up.addDescriptor(new BluetoothGattDescriptor(BLE.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(up);
        service.addCharacteristic(new BluetoothGattCharacteristic(names.CAMEO3_Downstream_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The RFCOMM socket that the worker connected over Classic Bluetooth. */
    BluetoothSocket socket() throws ReflectiveOperationException
    {
        Field field = ConnectingThread.class.getDeclaredField("Socket");
        field.setAccessible(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only a live worker counts. The method returns null when there is none.
            if (thread instanceof ConnectingThread && thread.isAlive()) {
                return (BluetoothSocket) field.get(thread);
            }
        }
        return null;
    }

    /** Ends the worker, which is no daemon. */
    void stop() throws InterruptedException
    {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectingThread) {
                // Wait at most five seconds for each worker to end.
                thread.interrupt();
                thread.join(5000);
            }
        }
    }
}
