import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.SystemClock;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class BLE {


    /**
     * GATT events arrive on a binder thread, not the worker thread. They only record results in
     * fields that Connect_LE and SendData_LE poll, which is how the blocking calls learn an
     * operation has finished.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This is called by the BLE Hardware when the CTC (External Device) wants to send some data.
            byte[] Holder = characteristic.getValue();

            // The bytes are decoded with the platform default charset, so the Size passed on
            // counts characters, not bytes received.
            String Sample = new String(Holder);
            Target.DataRead(Sample, Sample.length());

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // This notification indicates a state change in the connection to the CTC device.
            GATT_CONNECTION_STATE = newState;
            // A non-success status ends the connect wait loop in Connect_LE, even though the state
            // never reaches connected.
            GATT_CONNECTION_STATUS = (status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // This notification reports the result of the service discovery on the attached device.
            GATT_SERVICE_SEARCH = status;
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          int status) {
            // This notification indicates a confirmation event response to the actual writing of data to the downstream characteristic.
            SENT_DATA_STATUS = (BluetoothGatt.GATT_SUCCESS == status);
            SENT_DATA_STATE = status;
            // Clearing the pending marker ends the wait loop in SendData_LE. SENT_DATA_STATUS is
            // set first, so the loop sees the result of this chunk.
            isDataSent = 0;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Not used.
        }
    };

    // Following Macros are identifiers for constructing Server parts.
    final int Data_Size = 20;           // Byte Size of character array per Characteristic.
    /**
     * In milliseconds; the interval of every polling wait in this class.
     */
    final int Sleep_Timer_Val = 1;      // Sleep timer for extrinsic state blocks while implementing operations.

    // Prime objects here
    Activity ThisApplication;                       // Interface into the device activity environment.
    Map devices;

    // GATT Server tracker variables
    private volatile boolean GATT_CONNECTION_STATUS; // Most recent state of the BLE to The CTC device.
    private volatile int GATT_CONNECTION_STATE;     // Most recent notification identifier given when connecting to device.
    private volatile int GATT_SERVICE_SEARCH;       // Most recent Service requested from looking onto the attached device for a Server.

    private volatile boolean SENT_DATA_STATUS;      // Most recent state of action for sending data to the CTC device.
    private int SENT_DATA_STATE;                    // Most recent state notification of the device when sending data.
    /**
     * Set to 12 while a chunk write is pending and to 0 by onCharacteristicWrite.
     */
    volatile int isDataSent;                        // Varient of a lock is better than a timer.
    int DataStart;                                  // Used to offset the character array to allow the splitting of the data into transportable size.
    int DataEnd;

    // Services and Characteristics
    // Current Single Service Characteristic
    UUID CAMEO3_Upstream_UUID = UUID.fromString("8DCF199A-30E7-4bd4-BEB6-BEB57DCA866C");
    UUID CAMEO3_Downstream_UUID = UUID.fromString("6D92661D-F429-4d67-929B-28E7A9780912");
    UUID CAMEO3_status_UUID = UUID.fromString("61490654-B5B4-458c-A867-9E15BC1471E0");
    UUID CAMEO3_Service_UUID = UUID.fromString("E2088282-4FDE-42f9-BB22-6EC3C7ED8F91");

    // GATT Descriptor Identifer for notification of the Characteristics available.
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // GATT Status indicators and Sequences
    boolean Send_In_Progress = false;               // Lock against overlapping send operations.

    // Bluetooth native object variables
    private BluetoothDevice OpDevice;                               // Interface to the most recent BLE device object.
    private BluetoothGatt GATT_Device;                              // Interface of the BLE to the Transceiver.
    private BluetoothAdapter.LeScanCallback mLeScanCallback;        // Callback for catching the broadcast of devices on the network.

    // Custom BLE objects
    private SSBLRF Target;                              // Parent object for interfacing back to the native side.
    BluetoothGattCharacteristic Write_Characteristic;


    // Our Constructor
    BLE(SSBLRF lssblrf) {
        // Observe the implementation of the Callback functions at the top of this Class.
        // These are the callbacks to respond to the notifications and events from the Android BLE API.

        // The following function gets called when we request a scan of the available network.
        // Callback to be called on the devices we get during a scan.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            // As we scan the hotspot for devices this callback gives the data that will be processed further
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                // The result is discarded. On a device with no class, this call would throw before
                // the name check.
                device.getBluetoothClass().getMajorDeviceClass();

                if (device.getName() != null && device.getAddress() != null)
                {
                    // Each address is reported once per scan. The map is recreated in ListBegin_LE
                    // and cleared in ListEnd_LE, so a new scan reports devices again.
                    if (!devices.containsKey(device.getAddress()))
                    {
                        devices.put(device.getAddress(),device.getName());
                        Target.LocatedDevice(device.getName(), device.getAddress(), false);
                    }
                }
            }
        };
        Target = lssblrf;
        ThisApplication = LoaderAPI.getActivity();
    }

    // Start scanning for Bluetooth Low Energy devices
    public boolean ListBegin_LE(final BluetoothAdapter Adaptor_Prime) {

        // Must run before the scan starts, because onLeScan reads this map.
        devices = new HashMap<String,String>();

        // The scan is started on the UI thread. Discovery is flagged true even if the adapter is
        // off and no scan begins.
        ThisApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Adaptor_Prime.isEnabled()) {
                    if (!Adaptor_Prime.isDiscovering()) {
                        Adaptor_Prime.startLeScan(mLeScanCallback);
                    }
                }
            }
        });
        Target.Discovery = true;
        return true;
    }

    // Stop scanning
    public void ListEnd_LE(final BluetoothAdapter Adaptor_Prime) {
        // devices is null if no scan was ever started.
        if (devices != null)
        {
            devices.clear();
        }
        ThisApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Adaptor_Prime.isEnabled()) {
                    Adaptor_Prime.stopLeScan(mLeScanCallback);
                }
            }
        });
        Target.Discovery = false;
    }

    // Establish a connection to the preselected Device.
    public boolean Connect_LE(String Device_To_Connect, BluetoothAdapter Adaptor_Prime)
    {
        boolean return_value = false;

        Send_In_Progress = false;
        OpDevice = Adaptor_Prime.getRemoteDevice(Device_To_Connect);

        // Start with status true so the loop waits. Only a failing connection callback turns it
        // false and ends the wait early.
        GATT_CONNECTION_STATUS = true;
        GATT_CONNECTION_STATE = BluetoothGatt.STATE_DISCONNECTED;
        GATT_Device = OpDevice.connectGatt(ThisApplication, false, btleGattCallback);

        if (GATT_Device == null)
        {
            // We can't continue...
            return return_value;
        }

        // Wait for a response before continuing
        while(GATT_CONNECTION_STATE != BluetoothGatt.STATE_CONNECTED)
        {
            if (!GATT_CONNECTION_STATUS)
            {
                GATT_Device.close();
                return return_value;
            }
            SystemClock.sleep(Sleep_Timer_Val);
        }

        // Marker value meaning no service discovery result has arrived yet.
        GATT_SERVICE_SEARCH = 143;

        // Request a discovery of the possible GATT servers available.
        GATT_Device.discoverServices();

        // Once again, we wait for the response, blocking the rest of this thread from continuing,
        // until the link drops.
        while (GATT_SERVICE_SEARCH == 143)
        {
            if (GATT_CONNECTION_STATE != BluetoothGatt.STATE_CONNECTED)
            {
                GATT_Device.close();
                return return_value;
            }
            SystemClock.sleep(Sleep_Timer_Val);
        }
        // Any status other than GATT_FAILURE is treated as a completed discovery.
        if (GATT_SERVICE_SEARCH != BluetoothGatt.GATT_FAILURE && GATT_Device != null)
        {
            // Get the service associated with the CTC device:
            BluetoothGattService OP_Service = GATT_Device.getService(CAMEO3_Service_UUID);
            if (OP_Service == null)
            {
                GATT_Device.close();
                return return_value;
            }

            BluetoothGattCharacteristic OP_Characteristic = OP_Service.getCharacteristic(CAMEO3_Upstream_UUID);

            if (OP_Characteristic != null)
            {
                BluetoothGattDescriptor notifyds;

                // Set this as our first notification from us to it, that something can write to us...
                GATT_Device.setCharacteristicNotification(OP_Characteristic, true);
                notifyds = OP_Characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                boolean Notifying = false;

                // Success requires the upstream descriptor to be written and the downstream
                // characteristic to exist. Both conditions are needed for return_value to become
                // true.
                if(notifyds != null) {
                    notifyds.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if ((OP_Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        notifyds.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    GATT_Device.writeDescriptor(notifyds);
                    // Connection priority requests only exist from API 21 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        GATT_Device.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    Notifying = true;
                }

                // Notification of receive data from the CTC device.
                OP_Characteristic = OP_Service.getCharacteristic(CAMEO3_Downstream_UUID);
                if (OP_Characteristic != null) {
                    GATT_Device.setCharacteristicNotification(OP_Characteristic, true);

                    if (Notifying)
                    {
                        return_value = true;
                    }
                }

                // ...the secondary characteristic was not found.
            }
            // ...the primary characteristic was not found.
        }

        // A connection that failed is closed here, as Disconnect_LE only closes a connected one.
        if (!return_value)
        {
            GATT_Device.close();
        }
        return return_value;
    }

    // End connection to the Device
    public boolean Disconnect_LE() {
        boolean return_value = false;
        // Does nothing unless Target.Connected is set; a half-made connection that returned false
        // was closed by Connect_LE.
        if (Target.Connected) {
            BluetoothGattCharacteristic OP_Characteristic;

            // Get the service associated with the CTC device:
            BluetoothGattService OP_Service = GATT_Device.getService(CAMEO3_Service_UUID);
            if (OP_Service != null) {

                // Disable Notifications
                OP_Characteristic = OP_Service.getCharacteristic(CAMEO3_Upstream_UUID);

                if (OP_Characteristic != null) {
                    BluetoothGattDescriptor notifyds = OP_Characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                    notifyds.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    GATT_Device.writeDescriptor(notifyds);
                    GATT_Device.setCharacteristicNotification(OP_Characteristic, false);
                }

                // Remove the notification required to receive data from the CTC device.
                OP_Characteristic = OP_Service.getCharacteristic(CAMEO3_Downstream_UUID);

                if (OP_Characteristic != null) {
                    GATT_Device.setCharacteristicNotification(OP_Characteristic, false);
                }
            }

            if (GATT_Device != null) {
                GATT_Device.close();
            }

            // The GATT handle is dropped so a later Connect_LE starts from a fresh connection.
            GATT_Device = null;
            OpDevice = null;
            Target.Connected = false;
            return_value = true;
        }

        return return_value;
    }

    // Send data onto the Device
    public boolean SendData_LE(byte[] Data_To_Send)
    {
        boolean return_value = false;

        if (Target.Connected == false)
        {
            //Connection Fault
            Target.DataSent(false);
        }
        else if (!Send_In_Progress) {

            // Set before any work, and cleared on every exit path below, so a second call during a
            // send returns false without touching the link.
            Send_In_Progress = true;

            // Get the service associated with the CTC device:
            BluetoothGattService OP_Service = GATT_Device.getService(CAMEO3_Service_UUID);

            // A missing service is treated as a lost device, and the link is torn down.
            if (OP_Service == null)
            {
                // Major device disconnect.
                Disconnect_LE();
                Target.DataSent(false);
                Send_In_Progress = false;
            }
            else {

                // Get the Characteristic associated with the CTC device:
                Write_Characteristic = OP_Service.getCharacteristic(CAMEO3_Downstream_UUID);

                if (Write_Characteristic != null) {
                    Write_Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);          // Use acknowledge response from the device.

                    DataStart = 0;
                    DataEnd = 0;

                    // Move onto the next stage, and continue breaking the data into chunkable parts.
                    while (DataEnd < Target.Data_To_Send.length) {
                        DataStart = DataEnd;

                        // Construct the next required data range.
                        if (DataEnd + Data_Size >= Target.Data_To_Send.length) {
                            DataEnd = Target.Data_To_Send.length;
                        } else {
                            DataEnd = DataStart + Data_Size;
                        }
                        byte[] Data_Holder = Arrays.copyOfRange(Target.Data_To_Send, DataStart, DataEnd);

                        // Pump out the next set of data to the receiver.
                        Write_Characteristic.setValue(Data_Holder);

                        // Wait for confirmation of reading at the device side for each part of the data sent.
                        SENT_DATA_STATUS = false;
                        isDataSent = 12;        // Pending marker, cleared by onCharacteristicWrite.
                        // Only one chunk is in flight at a time. The next setValue waits for the
                        // previous write's callback, so a queued write never overwrites a chunk
                        // still being sent.
                        if (GATT_Device.writeCharacteristic(Write_Characteristic)) {
                            // This wait has no timeout. It also ends when the link drops, as no
                            // write callback arrives then.
                            while (isDataSent == 12 && GATT_CONNECTION_STATE == BluetoothGatt.STATE_CONNECTED) {
                                SystemClock.sleep(Sleep_Timer_Val);
                            }
                            if (!SENT_DATA_STATUS) {
                                Target.DataSent(false);
                                Send_In_Progress = false;
                                return return_value;
                            }
                        } else {
                            Target.DataSent(false);
                            Send_In_Progress = false;
                            return return_value;
                        }
                    }

                    Target.DataSent(true);
                    Send_In_Progress = false;
                    return_value = true;
                } else {
                    // Major device disconnect.
                    Disconnect_LE();
                    Target.DataSent(false);
                    Send_In_Progress = false;
                }

            }
        }
        return return_value;
    }
}
