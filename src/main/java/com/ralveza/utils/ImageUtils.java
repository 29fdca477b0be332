/*
 * Bitmap helpers: resizing with filtering, and encoding as PNG bytes in memory.
 */
package com.ralveza.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    public static Bitmap scaleImageTo(Bitmap bitmap, int largura, int altura) {
        return Bitmap.createScaledBitmap(bitmap, largura, altura, true);
    }

    // o arquivo PNG enviado ao display
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        return saida.toByteArray();
    }
}
