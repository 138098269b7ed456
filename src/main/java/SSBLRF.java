/*
 * Queues Bluetooth requests for a worker thread and passes its reports on to native code and an
 * optional listener. The request methods clear Idle and set a request flag while holding the
 * object lock. The worker acts on those flags and sets Idle again, under the same lock, only when
 * no flag is left. Each report goes first to a native function and then to the listener given to
 * SetCb, if one is set.
 */
import java.util.Arrays;
import java.util.UUID;

class SSBLRF implements SSBLCallbacks {

    public final UUID InUUID = UUID.fromString("9c710334-cf5b-4d0d-9049-4fbf9c4e915a");
    private static final UUID SecUUID = UUID.fromString("e8ca5866-a9b6-4933-9b30-221fae9acb79");
    private ConnectingThread Worker;
    private SSBLCallbacks TheView = null;
    /**
     * Each request clears this and the worker sets it again; Connect and SendData refuse work
     * unless it is true.
     */
    public volatile boolean Idle = true;
    public volatile boolean StartConnect = false;
    public volatile boolean StartSend = false;
    public volatile boolean DataWaiting_B = false;
    public volatile boolean StartDiscovery = false;
    public volatile boolean EndDiscovery = false;
    public volatile boolean Discovery = false;
    public volatile boolean Connected = false;
    public volatile boolean Disconnecting = false;
    public String Device_To_Connect;
    public byte[] Data_To_Send;


    public SSBLRF()
    {

    }

    public void SetCb(SSBLCallbacks L)
    {
        TheView = L;
    }


    public void LocatedDevice(String Name, String MAC, boolean Bonded) {
        native_Device(Name, MAC, Bonded);
        if (TheView != null) {
            TheView.LocatedDevice(Name, MAC, Bonded);
        }
    }


    public void Connection(boolean Status)
    {
        native_Connection(Status);
        if (TheView != null) {
            TheView.Connection(Status);
        }

    }


    public void DataSent(boolean Status) {
        native_DataSent(Status);
        if (TheView != null) {
            TheView.DataSent(Status);
        }
    }

    // Incoming data, already decoded into a String.
    public void DataRead(String Data, int Size) {
        native_DataRead(Data, Size);
        if (TheView != null) {
            TheView.DataRead(Data, Size);
        }
    }

    public boolean Initialise() {
        boolean return_value = false;
        Worker = new ConnectingThread(this, InUUID);

        // The adapter stays null when no activity or no Bluetooth adapter was found, and then the
        // worker thread is not started.
        if (Worker.Adaptor_Prime == null) {
            // Notify that device is not properly equipped.
        } else {
            Worker.start();
            return_value = true;
        }
        return return_value;
    }

    public synchronized boolean ListBegin() {
        Idle = false;
        StartDiscovery = true;
        return true;
    }

    public synchronized void ListEnd() {
        Idle = false;
        EndDiscovery = true;
    }

    public synchronized boolean Connect(String Device_To_Connect) {
        boolean return_value = false;


        // A connect is only accepted while idle, so it cannot overlap another request.
        if (Idle && (StartConnect == false)) {
            // Parse the last word as it is the MAC address.
            String[] split = Device_To_Connect.split("\\s+");

            if (split.length >= 1) {
                // For "Sensor A1B2", the last word "A1B2" is kept as the device address.
                this.Device_To_Connect = split[split.length - 1];
                StartConnect = true;
                Idle = false;
                return_value = true;
            }
        }
        return return_value;
    }

    // Primary communication method for sending data to the CTC Device.
    public synchronized boolean SendData(byte[] Data, int Data_Size) {
        boolean Available = true;

        // An unfinished request blocks the send, and false is returned.
        if (StartSend || !Idle) {
            Available = false;
        }
        else {

            if (Discovery)
            {
                // ListEnd sets EndDiscovery, which the worker handles before StartSend in the same
                // pass.
                ListEnd();
            }

            // A copy of Data_Size bytes is taken, so later changes to the caller's array do not
            // reach the send.
            Data_To_Send = Arrays.copyOf(Data, Data_Size);
            Idle = false;
            StartSend = true;
        }

        return Available;
    }

    public synchronized void Disconnect() {
        // Without a connection, no request is queued.
        if (Connected) {
            Idle = false;
            Disconnecting = true;
        }
    }

    private static native void native_Device(String name, String mac, boolean bonded);
    private static native void native_Connection(boolean connected);
    private static native void native_DataSent(boolean succeeded);
    private static native void native_DataRead(String data_in, int data_len);
}
