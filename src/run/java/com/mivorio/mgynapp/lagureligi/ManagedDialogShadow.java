/*
 * Replaces Activity.showDialog under Robolectric so that a managed dialog which already exists
 * gets onPrepareDialog before every showing, as on a device. A dialog not yet created is left to
 * the shadow's own create-and-prepare path.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: Robolectric prepares a managed dialog only when it creates it; Android calls
 * onPrepareDialog at every showDialog, so a dialog that exists already is prepared here first.
 * Given to the tests and the launcher by robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, hence the reflection. It runs before super.showDialog
            // so the dialog shows with its contents refreshed.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
