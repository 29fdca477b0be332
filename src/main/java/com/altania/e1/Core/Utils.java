/*
 * Reads Android system properties and shows or hides the status and navigation bars, reaching the
 * hidden SystemProperties and StatusBarManager APIs through reflection. The bar methods first read
 * the model property and act only when it equals "Q2"; otherwise they throw. The firmware and
 * serial getters return the property value, or an empty string when it cannot be read.
 */
package com.altania.e1.Core;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {

    /**
     * Used only by setBarStatus to look up the "statusbar" system service.
     */
    private Context mContext;

    public Utils(Context context) {
        this.mContext = context;
    }

    /**
     * Remove a barra de status e navegações
     */
    public void desabilitaBarraStatus() throws Exception {

        String model = getProperty("ro.wp.product.model", "").trim();

        // The trimmed model must match "Q2" exactly; any other value, including the empty default
        // when the property is unreadable, throws.
        if (model.equals("Q2"))
            setBarStatus(1);
        else
            throw new Exception("Dispositivo não suportado");
    }

    /**
     * Restaura a barra de status e navegações
     */
    public void habilitaBarraStatus() throws Exception {

        String model = getProperty("ro.wp.product.model", "").trim();

        // Same model gate as desabilitaBarraStatus; 0 is the flag passed to hideBars here, and 1
        // is passed when hiding.
        if (model.equals("Q2"))
            setBarStatus(0);
        else
            throw new Exception("Dispositivo não suportado");
    }

    /**
     * Obtem a versão do firmware
     */
    public String obtemVersaoFirmware() {
      return getProperty("ro.product.version", "");
    }

    /**
     * Obtem o número de série do aparelho
     */
    public String obtemNumeroSerie() {
        return getProperty("ro.serialno", "");
    }

    /**
     * Exibe ou oculta a barra de status/navegações
     */
    private void setBarStatus(int param) {
        Object statusbarservice;
        try {
            statusbarservice = mContext.getSystemService("statusbar");
            Class<?> statusbarmanager = Class.forName("android.app.StatusBarManager");
            Method method = statusbarmanager.getMethod("hideBars", int.class);
            // Reflection failures are printed and swallowed, so the public bar methods return
            // normally even if the bars did not change. Exceptions not caught below still reach
            // the caller.
            method.invoke(statusbarservice, param);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recebe a informação do SystemProperties
     */
    private static String getProperty(String key, String defValue) {
        String value = defValue;
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // get is static, so the receiver passed to invoke is ignored; the platform returns
            // defValue when the key is unset.
            value = (String) (get.invoke(c, key, defValue));
        } catch (Exception e) {
            e.printStackTrace();
            // Any Exception or Throwable, such as the class being absent, falls back to defValue
            // instead of propagating.
            value = defValue;
        } catch (Throwable e) {
            // demais erros retornam o valor padrão
            value = defValue;
        }
        return value;
    }
}
