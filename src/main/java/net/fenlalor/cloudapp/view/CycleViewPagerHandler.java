/*
 * A Handler subclass whose only added behaviour is keeping the Context passed to its constructor;
 * it overrides no message handling.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler
{

    Context context;

    public CycleViewPagerHandler( Context context )
    {
        this.context = context;
    }

}
