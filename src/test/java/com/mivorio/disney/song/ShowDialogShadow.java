/*
 * A Robolectric shadow of Activity.showDialog. When a dialog with the given id already exists, it
 * calls the real activity's onPrepareDialog through reflection and then hands the call to
 * ShadowActivity, which shows the dialog. A dialog shown a second time is therefore refilled
 * rather than keeping what it showed before.
 */
package com.mivorio.disney.song;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for Android's Activity.showDialog, which calls onPrepareDialog each time it shows a
 * managed dialog. Robolectric's ShadowActivity calls it only when it creates the dialog, so this
 * shadow prepares a dialog that already exists before showing it again.
 */
@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity
{
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        // On the first call no dialog exists yet and this is null, so preparing is skipped and
        // super both creates and prepares the dialog, which would otherwise run onPrepareDialog
        // twice.
        Dialog dialog = getDialogById(id);
        if (dialog != null)
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        return super.showDialog(id, args);
    }
}
