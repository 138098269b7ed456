/**
 * Receives reports of found devices, connection results, send outcomes and incoming data.
 */
interface SSBLCallbacks
{
    void LocatedDevice(String Name, String MAC, boolean Bonded);
    void Connection(boolean Status);
    void DataSent(boolean Status);
    void DataRead(String Data, int Size);
}
