package com.garbenia.strongestwifi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only, the phone's part: a spinner reports a changed selection once, on its next layout.
 * Robolectric's own shadow reports every setSelection at once, even an unchanged one.
 */
@Implements(AbsSpinner.class)
public class ShadowPhoneSpinner extends ShadowAbsSpinner {
    @RealObject private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(RealSpinner.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface RealSpinner {
        @Direct
        void setSelection(int position);
    }
}
