import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.UUID;

/**
 * A single worker thread performs one request per loop pass, based on flags that SSBLRF sets from
 * the caller's thread.
 */
class ConnectingThread extends Thread
{
    public BluetoothAdapter Adaptor_Prime;                      // Interface access to the Bluetooth hardware for Classic operations.
    BLE LowEnergy = null;                                       // Low Energy support class- instantiation is Null as default.
    private Activity ThisApplication;                               // Interface into the device activity environment.
    private static int REQUEST_BLUETOOTH = 1;                   // Request code for the enable Bluetooth dialog.
    private SSBLRF Target;                                      // Parent object for interfacing back to the native side.
    private UUID Service_UUID;                                  // Service record identifier for the RFCOMM socket.
    private BTReceiver bReceiver;                               // Classic Bluetooth device scanning broadcast receiver.
    private BluetoothSocket Socket;                             // Interface to the Classic Bluetooth socket.
    private BluetoothDevice OpDevice;                           // Interface to the most recent Classic Bluetooth device object.
    private InputStream mmInStream = null;                      // Data from the CTC device comes in through here.
    private OutputStream mmOutStream = null;                    // Data to the CTC device goes through here.
    /**
     * When set, every request is routed to BLE, and the Classic methods here are never called.
     */
    private boolean GATT_MODE = false;                          // Defaults to False. If Low Energy can be utilised, change to true.


    ConnectingThread(SSBLRF lssblrf, UUID lUUID)
    {
        Service_UUID = lUUID;
        ThisApplication = LoaderAPI.getActivity();

        if (ThisApplication !=null) {
            Adaptor_Prime = BluetoothAdapter.getDefaultAdapter();        // Access Key to Bluetooth.

            if (ThisApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                // Instantiate the Bluetooth Low Energy support.
                GATT_MODE = true;
                LowEnergy = new BLE(lssblrf);
            }

            if (Adaptor_Prime != null) {
                Target = lssblrf;
                bReceiver = new BTReceiver(Target);

                if (!Adaptor_Prime.isEnabled()) {
                    ThisApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent enablerequest = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            ThisApplication.startActivityForResult(enablerequest, REQUEST_BLUETOOTH);
                        }
                    });
                }
            }
        }

        // If we can't get a reference to an activity on the device..
        // Then when we call on the Initialise() method, it will register as failed.
    }

    @Override
    public void run() {
        // Only 1 thing is done at a time. So we wait for someone to tell us to do stuff.
        // Consume less CPU when idle.
        while (true) {

            // The Thread is supposed to be sitting here and waiting.
            if (Target.Idle)
            {
                if (DataWaiting())
                {
                    Target.DataWaiting_B = true;
                    Target.Idle = false;
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // Interruption is the only way out of this loop.
                    break;
                }
            }
            // A request has been made, perform it.
            else {

                if (Target.StartDiscovery) {
                    if (GATT_MODE) {
                        LowEnergy.ListBegin_LE(Adaptor_Prime);
                    }
                    else {
                        ListBegin();
                    }
                    Target.StartDiscovery = false;
                }
                if (Target.EndDiscovery) {
                    if (GATT_MODE) {
                        LowEnergy.ListEnd_LE(Adaptor_Prime);
                    }
                    else {
                        ListEnd();
                    }
                    Target.EndDiscovery = false;
                }

                // The result is stored in Target.Connected before the callback, so later sends and
                // disconnects see it.
                if (Target.StartConnect) {
                    if (GATT_MODE)
                    {
                        Target.Connected = LowEnergy.Connect_LE(Target.Device_To_Connect, Adaptor_Prime);
                    }
                    else {
                        Target.Connected = Connect(Target.Device_To_Connect, false);
                    }

                    Target.StartConnect = false;
                    Target.Connection(Target.Connected);
                }

                if (Target.StartSend) {
                    if (GATT_MODE)
                    {
                        LowEnergy.SendData_LE(Target.Data_To_Send);
                    }
                    else {
                        SendData(Target.Data_To_Send);
                    }

                    Target.StartSend = false;
                }

                if (Target.DataWaiting_B) {
                    String Data = ReadData();

                    Target.DataRead(Data, Data.length());

                    Target.DataWaiting_B = false;
                }

                // A disconnect is skipped while a connect is still pending in the same pass.
                if (Target.Disconnecting && !Target.StartConnect) {
                    if (GATT_MODE) {
                        LowEnergy.Disconnect_LE();
                    }
                    else
                    {
                        Disconnect();
                    }
                    Target.Disconnecting = false;
                }

                // The requested task is finished, go back to waiting, unless a request came in meanwhile.
                synchronized (Target) {
                    Target.Idle = !(Target.StartDiscovery || Target.EndDiscovery || Target.StartConnect || Target.StartSend || Target.Disconnecting);
                }
            }
        }
    }

    public boolean ListBegin() {
        // The paired devices are listed here; discovery reports the computer class devices it finds through bReceiver.
        Set<BluetoothDevice> ListOfDevice;
        ListOfDevice = Adaptor_Prime.getBondedDevices();

        // If there are any paired devices
        if (ListOfDevice.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice Device : ListOfDevice) {
                Target.LocatedDevice(Device.getName(), Device.getAddress(), true);
            }
        }

        ThisApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThisApplication.registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                Adaptor_Prime.startDiscovery();
            }
        });

        Target.Discovery = true;
        return true;
    }

    // End discovery
    public void ListEnd() {

        ThisApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not registered when no ListBegin came before.
                try { ThisApplication.unregisterReceiver(bReceiver); } catch (IllegalArgumentException e) {}
                Adaptor_Prime.cancelDiscovery();
            }
        });

        Target.Discovery = false;
    }

    boolean Connect(String Device_To_Connect, boolean separation) {
        boolean Available = false;

        OpDevice = Adaptor_Prime.getRemoteDevice(Device_To_Connect);
        try
        {
            // The socket returned here is discarded. The connection uses the reflected channel-1
            // socket below.
            OpDevice.createInsecureRfcommSocketToServiceRecord(Service_UUID);
            // Use the hidden createRfcommSocket(int) method on channel 1 for the actual socket.
            Socket = (BluetoothSocket) OpDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(OpDevice, 1);
        }
        catch (SecurityException SE){
            return Available;
        }
        catch (NoSuchMethodException NSME)
        {
            return Available;
        }
        catch (IllegalArgumentException IAE)
        {
            return Available;
        }
        catch (IllegalAccessException IAXE)
        {
            return Available;
        }
        catch (InvocationTargetException ITE)
        {
            return Available;
        }
        catch (IOException IOE)
        {
            return Available;
        }
        try {
            // On failure the socket is closed here, as Disconnect returns early unless Target.Connected
            // is already true.
            Socket.connect();
        }
        catch (IOException IOS)
        {
            try{ Socket.close(); } catch (Exception e) {}
            Disconnect();
            return false;
        }

        try
        {
            mmInStream = Socket.getInputStream();
            mmOutStream = Socket.getOutputStream();
            Available = true;
        }
        catch(IOException IOS)
        {
            Disconnect();
        }

        return Available;
    }

    boolean Disconnect()
    {
        boolean Dead = false;

        // Does nothing when not marked connected, so this is not a general cleanup.
        if (!Target.Connected)
        {
            return Dead;
        }

        if (mmInStream != null) {
            try { mmInStream.close(); } catch (Exception e) {}
            mmInStream = null;
        }
        if (mmOutStream != null) {
            try{ mmOutStream.close(); } catch (Exception e) {}
            mmOutStream = null;
        }
        if (Socket != null) {
            try{ Socket.close(); } catch (Exception e) {}
            Socket = null;
        }
        OpDevice = null;
        Target.Connected = false;

        Dead = true;

        return Dead;
    }

    // Send data
    boolean SendData(byte[] Data_to_Send) {

        boolean return_value = false;
        if (Target.Connected == false)
        {
            //Connection Fault
            Target.DataSent(false);
        }
        else {
            try {
                // The whole buffer goes out in one write with no chunking. Success means only that
                // the stream accepted it.
                mmOutStream.write(Data_to_Send);
            } catch (IOException e) {
                Target.DataSent(false);
                return return_value;
            }

            Target.DataSent(true);
            return_value = true;
        }

        return return_value;
    }

    boolean DataWaiting()
    {
        boolean return_value = false;

        if (mmInStream != null) {
            try {
                if (mmInStream.available() > 0) {
                    return_value = true;
                }
            } catch (IOException e) {
               // Major device disconnect.
               Disconnect();
               Target.Connection(false);
            }
        }

        return return_value;
    }

    String ReadData()
    {
        String Sample = "";

        // At most 255 bytes are read per call. Only the bytes read are decoded.
        byte[] buffer = new byte[255];  // buffer store for the stream
        int Count;

        try {
            Count = mmInStream.read(buffer);
        } catch (IOException e) {
            // Major device disconnect.
            return Sample;
        }

        try {
            Sample = new String(buffer, 0, Count, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Sample = buffer.toString();
        }

        return Sample;
    }

    private class BTReceiver extends BroadcastReceiver
    {
        private SSBLRF Parent_BLRF;

        BTReceiver(SSBLRF lssblrf)
        {
            Parent_BLRF = lssblrf;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice Device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A device with no Bluetooth class would throw here.
                int type = Device.getBluetoothClass().getMajorDeviceClass();

                // Only computer class devices are reported. Others are ignored.
                if (type == BluetoothClass.Device.Major.COMPUTER) {
                    // Only computer class devices are reported.

                    if (Device.getName() != null && Device.getAddress() != null)
                    {
                        // Pass the Data back to the View.
                        Parent_BLRF.LocatedDevice(Device.getName(), Device.getAddress(),false);
                    }
                }
            }
        }
    }
}
