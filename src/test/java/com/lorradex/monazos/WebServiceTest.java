/*
 * Checks the two sends of sold numbers to the web service: the ticket screen's status item and the
 * sales report's send button. setUp fixes the device id, points the "webservices" setting at a
 * TiemposWebService on this machine and saves tickets, and tearDown stops the service. The service
 * keeps what it receives, so the tests compare both the reply shown and the stored lines.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.TiemposWebService;

/** The two sends to the company's web service, answered by its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private static final String DEVICE = "a1b2c3d4e5f60718";
    private final Date now = new Date();
    private final String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(now);
    private TiemposWebService service;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
        // The ANDROID_ID is fixed so the sent lines can be looked up under DEVICE.
        Settings.Secure.putString(Fixtures.context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        service = new TiemposWebService(0);
        // ends in a slash, as the setting's default does
        Fixtures.setting("webservices", "http://127.0.0.1:" + service.port() + "/");
        // Only draw 3's valid tickets count in these sends: the draw 2 sale and the annulled 1000
        // must stay out of the totals.
        Fixtures.saveTicket(2, "Otro sorteo", today, "V", new int[] {900, 1, 1, 1});
        Fixtures.saveTicket(3, "Anulada", today, "N", new int[] {1000, 12, 34, 56});
        Fixtures.saveTicket(3, "Ana", today, "V", new int[] {500, 12, 34, 56}, new int[] {100, 7, 8, 9});
        Fixtures.saveTicket(3, "Beto", today, "V", new int[] {250, 12, 34, 56});
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Opens the ticket screen (on the draw of the last sale, today) and reads its status. */
    private String ticketStatus(int icon) {
        CrearPapelito activity = Robolectric.buildActivity(CrearPapelito.class).setup().get();
        Fixtures.idle();
        MenuItem estado = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.Estado);
        // The status icon is compared by the drawable resource it was created from: online after a
        // successful send, offline otherwise.
        assertEquals(icon, shadowOf(estado.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.Estado);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void ticketScreenSendsTheDrawsSoldNumbers() {
        // valid sales of draw 3 today, grouped by combination: 750 on 12-34-56, 100 on 07-08-09
        assertEquals("Estado de Conexión: \r\n2 lineas guardadas exitosamente, total 850",
                ticketStatus(R.drawable.online));
    }

    @Test
    public void ticketScreenShowsOfflineWithoutTheService() {
        // Stopped before the screen opens, so its send fails and the status reports an error;
        // tearDown stops it again.
        service.stop();
        String status = ticketStatus(R.drawable.offline);
        assertTrue(status, status.startsWith("Estado de Conexión: \r\nError al Enviar Datos: "));
    }

    @Test
    public void salesReportSendsTheListedSales() {
        ReporteVentas activity = Robolectric.buildActivity(ReporteVentas.class).setup().get();
        // Position 2 selects draw 3.
        activity.spnSorteo.setSelection(2);
        Fixtures.idle();
        activity.findViewById(R.id.btnEnvio_RV).performClick();
        Fixtures.idle();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2 lineas guardadas exitosamente, total 850", shadowOf(answer).getMessage().toString());
        // The service keys stored lines by year-month-day, while tickets use day-month-year.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        // The stored lines read as amount X first number, such as 750X12 for the grouped 12-34-56
        // sales.
        assertEquals(Arrays.asList("100X7", "750X12"),
                service.lines(TiemposWebService.SALES, DEVICE, "3", date));
    }
}
