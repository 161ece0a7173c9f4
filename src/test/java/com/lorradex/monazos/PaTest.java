/*
 * Checks the launcher screen pa, each test on a fresh database. The tests cover the visible login
 * button, and a login that starts nothing while the licence check fails: first with no licence
 * file and then with estado set to eliminado. They also cover a two-second press on the login
 * button that opens ReporteVentas, and a floating button that asks to enable Bluetooth while the
 * adapter is off and opens ConfigActivity once it is on.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
    }

    @Test
    public void launcherShowsIngresar() {
        pa activity = Robolectric.buildActivity(pa.class).setup().get();
        Button login = activity.findViewById(R.id.btningresar);
        assertEquals("Ingresar", login.getText().toString());
        assertEquals(View.VISIBLE, login.getVisibility());
    }

    @Test
    public void loginWithoutLicenceFileOrWhenRemovedOpensNothing() {
        // With the folder present but holding no licence file, the toast is expected to name
        // licmonazos_noborrar.encrypted.
        new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos").mkdirs();
        pa activity = Robolectric.buildActivity(pa.class).setup().get();
        activity.findViewById(R.id.btningresar).performClick();
        // Idling first lets any posted work finish, so the null check really means that nothing
        // was started.
        Fixtures.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("licmonazos_noborrar.encrypted"));

        // The second click uses the same activity after estado changes, and expects the
        // licence-validation toast instead.
        Fixtures.setting("estado", "eliminado");
        activity.findViewById(R.id.btningresar).performClick();
        assertEquals("El sistema no pudo validar su licencia", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOpensSalesReportAndFabOpensSettingsOnlyWithBluetooth() {
        pa activity = Robolectric.buildActivity(pa.class).setup().get();
        View login = activity.findViewById(R.id.btningresar);
        // The DOWN event at 0 ms and the UP event at 2000 ms, with the looper advanced two seconds
        // between them, make this a long press rather than a click.
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 2, 2, 0));
        Fixtures.idle();
        assertEquals(ReporteVentas.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The long press must open the report without showing any toast, and must start nothing
        // else.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Debe de Encender el Bluetooth para Ingresar a Configuración",
                ShadowToast.getTextOfLatestToast());
        // The enable request is started for a result with request code 0; the same intent is then
        // read from the started-activity queue, and nothing follows it.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the adapter is enabled, the same button goes straight to ConfigActivity with no
        // prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
