package com.ralveza.utils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CharsetMap {

    /**
     * Cada caractere da metade alta da página de código CP866 (cirílico, pseudográficos) e o seu
     * byte.
     */
    public static final Map<String, Byte> cp866Map = new HashMap<String, Byte>();

    static {
        Charset cp866 = Charset.forName("IBM866");
        // Only 0x80 to 0xFF are mapped. Each key is the one-character string that IBM866 decodes
        // from that byte.
        for (int b = 0x80; b <= 0xFF; b++)
            cp866Map.put(new String(new byte[]{(byte) b}, cp866), (byte) b);
    }
}
