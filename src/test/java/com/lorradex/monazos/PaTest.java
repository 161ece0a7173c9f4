package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaTest {

    @Test
    public void launcherShowsIngresar() {
        pa activity = Robolectric.buildActivity(pa.class).setup().get();
        Button login = activity.findViewById(R.id.btningresar);
        assertEquals("Ingresar", login.getText().toString());
        assertEquals(View.VISIBLE, login.getVisibility());
    }
}
