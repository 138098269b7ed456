import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native side, which implements SSBLRF's four natives on a phone and isn't
 * here: a Robolectric shadow that keeps each event it is handed, in order, one line each.
 */
@Implements(SSBLRF.class)
public class NativeSide
{
    /**
     * The test thread polls this list while other threads may add to it. Each new Phone clears it.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void native_Device(String name, String mac, boolean bonded)
    {
        events.add("Device " + name + " " + mac + " " + bonded);
    }

    @Implementation
    protected static void native_Connection(boolean connected)
    {
        events.add("Connection " + connected);
    }

    @Implementation
    protected static void native_DataSent(boolean succeeded)
    {
        events.add("DataSent " + succeeded);
    }

    @Implementation
    protected static void native_DataRead(String data_in, int data_len)
    {
        // data_len is whatever the bridge passes, for example 5 for "OK 45".
        events.add("DataRead " + data_in + " " + data_len);
    }
}
