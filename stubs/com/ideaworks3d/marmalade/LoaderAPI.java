/*
 * Stand-in for the Marmalade loader's LoaderAPI, which the native app host provides on a phone and
 * no registry serves. It hands out the activity that the host (here: the example or a test) gives it.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderAPI
{
    private static Activity activity;

    public static Activity getActivity()
    {
        return activity;
    }

    public static void setActivity(Activity a)
    {
        activity = a;
    }
}
