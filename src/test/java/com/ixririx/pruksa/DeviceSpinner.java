package com.ixririx.pruksa;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner as on a device: setSelection before layout tells the listener only once the
 * selected view is laid out (Robolectric's own shadow calls it at once, with no child view).
 * Every test uses it (robolectric.properties), so that all share one sandbox.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAbsSpinner {
    @RealObject
    AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Direct.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        void setSelection(int position);
    }
}
