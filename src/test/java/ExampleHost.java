/*
 * Runs one scripted LE session end to end: the sensor's GATT service is offered, a scan sees two
 * devices, the host connects to the sensor, sends one line, gets a notification back and
 * disconnects. Between steps it waits on Idle or on an event count, since the worker answers
 * asynchronously. The output is the native events in arrival order, then the Connected flag.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: plays the host on a phone with Bluetooth LE and calls SSBLRF as the native app
 * would, printing each event that the native side receives. Run it with
 * mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ExampleHost
{
    @Test
    public void run() throws Exception
    {
        Phone phone = new Phone(true);
        BLE names = new BLE(null);
        String mac = "00:11:22:33:44:55";
        // The one-slot array is filled only when the bridge opens the GATT connection, so gatt[0]
        // is read after Connect.
        BluetoothGatt[] gatt = phone.offer(mac, Phone.service(names.CAMEO3_Service_UUID));
        SSBLRF bridge = phone.bridge;

        System.out.println("Initialise: " + bridge.Initialise());
        bridge.ListBegin();
        phone.await(() -> bridge.Idle);
        // Scan results enter through the single registered LE scan callback, which exists only
        // after ListBegin and the Idle wait.
        shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(phone.device("Sensor", mac, BluetoothClass.Device.Major.MISC), -50, new byte[0]);
        shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(phone.device("Watch", "66:77:88:99:AA:BB", BluetoothClass.Device.Major.WEARABLE), -70, new byte[0]);
        bridge.ListEnd();
        phone.await(() -> bridge.Idle);

        bridge.Connect("Sensor " + mac);
        // Three events: the two scanned devices and the connection.
        phone.awaitEvents(3);
        // 45 is the byte length of the line: 44 characters up to the full stop plus the newline.
        bridge.SendData("The quick brown fox jumps over the lazy dog.\n".getBytes(), 45);
        phone.awaitEvents(4);

        BluetoothGattCharacteristic upstream = gatt[0].getService(names.CAMEO3_Service_UUID).getCharacteristic(names.CAMEO3_Upstream_UUID);
        upstream.setValue("OK 45");
        // Setting the upstream value and calling onCharacteristicChanged plays a notification from
        // the sensor.
        shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], upstream);
        bridge.Disconnect();
        phone.await(() -> bridge.Idle);

        for (String event : NativeSide.events) {
            System.out.println(event);
        }
        System.out.println("Connected after Disconnect: " + bridge.Connected);
        // stop interrupts and joins the worker, which is no daemon.
        phone.stop();
    }
}
