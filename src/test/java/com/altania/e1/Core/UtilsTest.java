/*
 * Checks the core Utils under Robolectric, setting system properties to choose whether the
 * status-bar calls succeed and what firmware version and serial number are read.
 */
package com.altania.e1.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Utils utils = new Utils(RuntimeEnvironment.getApplication());

    @Test
    public void barrasNoDispositivoSuportado() throws Exception {
        // The model value carries a trailing space and must still count as supported.
        ShadowSystemProperties.override("ro.wp.product.model", "Q2 ");
        utils.desabilitaBarraStatus();
        utils.habilitaBarraStatus();
    }

    @Test
    public void barrasEmOutroDispositivo() {
        ShadowSystemProperties.override("ro.wp.product.model", "Q3");
        try {
            utils.desabilitaBarraStatus();
            // fail() throws an AssertionError, which is not an Exception, so it escapes the catch
            // and fails the test if no exception came.
            fail();
        } catch (Exception e) {
            assertEquals("Dispositivo não suportado", e.getMessage());
        }
        try {
            utils.habilitaBarraStatus();
            fail();
        } catch (Exception e) {
            assertEquals("Dispositivo não suportado", e.getMessage());
        }
    }

    @Test
    public void versaoDoFirmwareENumeroDeSerie() {
        ShadowSystemProperties.override("ro.product.version", "Q2_V1.4.2");
        ShadowSystemProperties.override("ro.serialno", "QX12345678");
        // Both values must come back exactly as the properties hold them.
        assertEquals("Q2_V1.4.2", utils.obtemVersaoFirmware());
        assertEquals("QX12345678", utils.obtemNumeroSerie());
    }
}
