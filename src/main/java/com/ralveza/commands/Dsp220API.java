/*
 * Builds byte command frames for a customer display and sends each one through the inherited write
 * method, returning true only when write returns 0; the two query methods also read a reply
 * through the inherited read. The text-sending methods share one encoding step. With an empty
 * charset name, each UTF-16 char becomes exactly one byte: the value from CharsetMap.cp866Map when
 * the char is a key there, otherwise the first byte of its default-platform encoding. Any other
 * charset name goes through String.getBytes(charset), which can yield several bytes per char.
 * Numeric arguments become one byte through an Integer.toHexString and Integer.parseInt round
 * trip, which gives back the same int for non-negative input, and a cast that keeps the low eight
 * bits. The private character upload chains several of these calls in a fixed order: mode frame,
 * upload start, data blocks, status text, blink, then reinitialisation.
 */
package com.ralveza.commands;

import android.content.Context;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.CharsetMap;
import com.ralveza.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Every public method writes one complete frame per call, and the frame length passed to write
 * must match the array it builds.
 */
public class Dsp220API extends LedAPI {

    /**
     * Empty tag passed to every LogUtils call in this class.
     */
    private static final String TAG     = "";

    public Dsp220API(Context context) {
        super(context);
    }

    //==========================================================================================================
    //======================================== VFD Command Interface ===========================================

    public boolean DSP_Dispay(String content, String charset) {
        try {
            byte[] contentBytes;

            // The empty-charset branch makes the array length equal to content.length(), so "Hi"
            // gives two bytes. A null charset throws NullPointerException here, and the
            // IOException handler does not catch it.
            if (charset.equalsIgnoreCase("")) {
                contentBytes = new byte[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(c))) {
                        contentBytes[i] = CharsetMap.cp866Map.get(String.valueOf(c));
                    } else {
                        // Only the first byte of the default-encoding bytes is kept, so a char
                        // that encodes to several bytes is cut to its first byte.
                        contentBytes[i] = String.valueOf(c).getBytes()[0];
                    }
                }
            } else {
                // An unknown charset name throws UnsupportedEncodingException, which is an
                // IOException, so the method prints the trace and returns false without writing.
                contentBytes = content.getBytes(charset);
            }

            // The encoded text is written with no prefix bytes, and any non-zero result from write
            // becomes false.
            return (this.write(contentBytes, 0, contentBytes.length, 100) == 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the same encoding as DSP_Dispay, then puts the 4-byte header 0x1F 0x24 y x in front of
     * the text. DSP_MoveCursor sends the same header, so position and text go out in a single
     * write here.
     */
    public boolean DSP_Dispay_At(String content, String charset, int x, int y) {
        try {
            byte[] contentBytes;

            if (charset.equalsIgnoreCase("")) {
                contentBytes = new byte[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(c))) {
                        contentBytes[i] = CharsetMap.cp866Map.get(String.valueOf(c));
                    } else {
                        contentBytes[i] = String.valueOf(c).getBytes()[0];
                    }
                }
            } else {
                contentBytes = content.getBytes(charset);
            }

            int size = contentBytes.length + 4;
            byte[] bufs = new byte[size];

            bufs[0] = 0x1F;
            bufs[1] = 0x24;
            // The round trip returns y unchanged for y >= 0, and the cast keeps the low byte: y=2
            // gives 0x02 and y=300 gives 0x2C. A negative y makes parseInt throw
            // NumberFormatException, which is not caught.
            bufs[2] = (byte) Integer.parseInt(Integer.toHexString(y), 16);
            bufs[3] = (byte) Integer.parseInt(Integer.toHexString(x), 16);

            // The text starts at offset 4, right after the two command bytes and the y and x
            // bytes.
            for (int i = 0; i < contentBytes.length; i++) {
                bufs[i+4] = contentBytes[i];
            }

            return (this.write(bufs, 0, size, 100) == 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean DSP_Dispay_UpperLineScroll(String content, String charset) {
        try {
            byte[] contentBytes;

            if (charset.equalsIgnoreCase("")) {
                contentBytes = new byte[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(c))) {
                        contentBytes[i] = CharsetMap.cp866Map.get(String.valueOf(c));
                    } else {
                        contentBytes[i] = String.valueOf(c).getBytes()[0];
                    }
                }
            } else {
                contentBytes = content.getBytes(charset);
            }

            // Size counts three header bytes plus one trailing byte, so "AB" gives the 6 bytes 1B
            // 51 44 41 42 0D.
            int size = contentBytes.length + 4;
            byte[] bufs = new byte[size];

            bufs[0] = 0x1B;
            bufs[1] = 0x51;
            bufs[2] = 0x44;

            for (int i = 0; i < contentBytes.length; i++) {
                bufs[i+3] = contentBytes[i];
            }

            // The trailer always lands on the last index, after the text copied from offset 3.
            bufs[contentBytes.length+3] = 0x0D;

            return (this.write(bufs, 0, size, 100) == 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean DSP_MoveCursorLeft() {
        byte[] bufs = new byte[] {
                0x08
        };
        // Each cursor method sends a fixed frame and passes its exact length to write, so editing
        // a frame means editing that length too.
        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_MoveCursorRight() {
        byte[] bufs = new byte[] {
                0x09
        };
        return (this.write(bufs, 0, 1, 100) == 0);
    }

    /**
     * The up, end-right and end moves use two-byte sequences that start with 0x1F, so they pass
     * length 2 instead of 1.
     */
    public boolean DSP_MoveCursorUp() {
        byte[] bufs = new byte[] {
                0x1F,
                0x0A
        };
        return (this.write(bufs, 0, 2, 100) == 0);
    }

    public boolean DSP_MoveCursorDown() {
        byte[] bufs = new byte[] {
                0x0A
        };
        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_MoveCursorHome() {
        byte[] bufs = new byte[] {
                0x0B
        };
        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_MoveCursorEndLeft() {
        byte[] bufs = new byte[] {
                0x0D
        };
        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_MoveCursorEndRight() {
        byte[] bufs = new byte[] {
                0x1F,
                0x0D
        };
        return (this.write(bufs, 0, 2, 100) == 0);
    }

    public boolean DSP_MoveCursorEnd() {
        byte[] bufs = new byte[] {
                0x1F,
                0x42
        };
        return (this.write(bufs, 0, 2, 100) == 0);
    }

    public boolean DSP_MoveCursor(int x, int y) {

        // Both coordinates use the same round trip as DSP_Dispay_At and must be non-negative. The
        // frame puts y (n2) before x (n1).
        int n1 = Integer.parseInt(Integer.toHexString(x),16);
        int n2 = Integer.parseInt(Integer.toHexString(y),16);

        byte[] bufs = new byte[] {
                (byte) 0x1F,
                (byte) 0x24,
                (byte) n2,
                (byte) n1
        };

        return (this.write(bufs, 0, 4, 100) == 0);
    }

    /**
     * The character upload also calls this as its last step, after turning the blink off.
     */
    public boolean DSP_Init() {
        byte[] bufs = new byte[] {
                0x1B,
                0x40
        };

        return (this.write(bufs, 0, 2, 100) == 0);
    }

    public boolean DSP_ClearScreen() {
        byte[] bufs = new byte[] {
                0x0C
        };

        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_ClearLine() {
        byte[] bufs = new byte[] {
                0x18
        };

        return (this.write(bufs, 0, 1, 100) == 0);
    }

    public boolean DSP_SetWelMessage_1(String content, String charset) {
        try {
            byte[] bufs;

            // Pads to at least 20 chars but never truncates: "HELLO" becomes HELLO plus 15 spaces.
            content = String.format("%-20s", content);

            // The empty-charset branch encodes only the first 20 chars, so longer text is cut. The
            // named-charset branch encodes the whole padded string, which can exceed 20 bytes.
            if (charset.equalsIgnoreCase("")) {
                bufs = new byte[20];
                for (int i = 0; i < 20; i++) {
                    char c = content.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(c))) {
                        bufs[i] = CharsetMap.cp866Map.get(String.valueOf(c));
                    } else {
                        bufs[i] = String.valueOf(c).getBytes()[0];
                    }
                }
            } else {
                bufs = content.getBytes(charset);
            }

            // ADD LAST 0x00
            byte[] newbufs = new byte[bufs.length + 5];

            // The frame is four header bytes, then the payload, then a trailing 0x00, so a 20-byte
            // payload gives a 25-byte write.
            newbufs[0] = 0x02;
            newbufs[1] = 0x07;
            newbufs[2] = 0x16;
            newbufs[3] = 0x06;

            for (int i = 0; i < bufs.length; i++) {
                newbufs[i+4] = bufs[i];
            }

            newbufs[newbufs.length-1] = 0x00;

            return (this.write(newbufs, 0, newbufs.length, 100) == 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean DSP_SetWelMessage_2(String content, String charset) {
        try {
            byte[] bufs;

            // Same layout as DSP_SetWelMessage_1, but padded to 60 chars and cut at 60 in the
            // empty-charset branch, with 0x07 as the fourth header byte. A 60-byte payload gives a
            // 65-byte write.
            content = String.format("%-60s", content);

            if (charset.equalsIgnoreCase("")) {
                bufs = new byte[60];
                for (int i = 0; i < 60; i++) {
                    char c = content.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(c))) {
                        bufs[i] = CharsetMap.cp866Map.get(String.valueOf(c));
                    } else {
                        bufs[i] = String.valueOf(c).getBytes()[0];
                    }
                }
            } else {
                bufs = content.getBytes(charset);
            }

            // ADD LAST 0x00
            byte[] newbufs = new byte[bufs.length + 5];

            newbufs[0] = 0x02;
            newbufs[1] = 0x07;
            newbufs[2] = 0x16;
            newbufs[3] = 0x07;

            for (int i = 0; i < bufs.length; i++) {
                newbufs[i+4] = bufs[i];
            }

            newbufs[newbufs.length-1] = 0x00;

            return (this.write(newbufs, 0, newbufs.length, 100) == 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean DSP_SetWelMessage_2_Scroll(boolean isScroll) {
        // The flag becomes the fifth byte, 1 for true and 0 for false, after the 02 07 16 prefix
        // that the welcome-message frames also use.
        byte[] bufs = new byte[] {
                0x02,
                0x07,
                0x16,
                0x08,
                (byte) (isScroll ? 1 : 0)
        };

        return (this.write(bufs, 0, 5, 100) == 0);
    }

    public boolean DSP_SetCommandSet(int commandSet) {
        // Adding 0x30 turns a value from 0 to 9 into its ASCII digit byte, so 1 is sent as 0x31.
        // Values above 0xCF wrap when cast to byte.
        int comm = 0x30 + commandSet;
        byte[] bufs = new byte[] {
                0x02,
                0x43,
                (byte) Integer.parseInt(Integer.toHexString(comm),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_SetCharset(int charset) {
        // Sends the value with no 0x30 offset, unlike DSP_SetCommandSet. The prefix here is 02 05,
        // while DSP_ChangeCharset uses 1B 52.
        byte[] bufs = new byte[] {
                0x02,
                0x05,
                (byte) Integer.parseInt(Integer.toHexString(charset),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_ChangeCharset(int charset) {
        byte[] bufs = new byte[] {
                0x1B,
                0x52,
                (byte) Integer.parseInt(Integer.toHexString(charset),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_SetCodepage(int codepage) {
        // Same three-byte shape as DSP_SetCharset, with 0x06 as the second byte.
        // DSP_ChangeCodepage uses the prefix 1B 74 instead.
        byte[] bufs = new byte[] {
                0x02,
                0x06,
                (byte) Integer.parseInt(Integer.toHexString(codepage),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_ChangeCodepage(int codepage) {
        byte[] bufs = new byte[] {
                0x1B,
                0x74,
                (byte) Integer.parseInt(Integer.toHexString(codepage),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_SetBlink(int time) {
        // The upload routine calls this with 0x1E and later with 0x00, around its final delay.
        byte[] bufs = new byte[] {
                0x1F,
                0x45,
                (byte) Integer.parseInt(Integer.toHexString(time),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_Restart() {
        byte[] bufs = new byte[] {
                0x02,
                0x07,
                0x16,
                0x01
        };

        return (this.write(bufs, 0, 4, 100) == 0);
    }

    public boolean DSP_Restore() {
        // Shares the 02 07 16 prefix with DSP_Restart but adds a fifth byte 0x00, so its write
        // length is 5.
        byte[] bufs = new byte[] {
                0x02,
                0x07,
                0x16,
                0x02,
                0x00
        };

        return (this.write(bufs, 0, 5, 100) == 0);
    }

    private boolean DSP_UploadChars(String chipFilePath, int version) {
        File chipFile;
        try {
            // A null path makes the File constructor throw, and the handler returns false.
            chipFile = new File(chipFilePath);
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        // A missing path, a directory or an unreadable file returns false before anything is sent.
        if( !chipFile.exists() || !chipFile.isFile() || !chipFile.canRead()) {
            return false;
        }

        byte[] content = null;
        try {
            // Reads the whole file into memory in 1024-byte chunks. Only the first 1536 or 2048
            // bytes are sent later, and the rest is ignored.
            FileInputStream in = new FileInputStream(chipFile);
            ByteArrayOutputStream bops = new ByteArrayOutputStream();

            int len = 0;
            byte[] data = new byte[1024];
            while ((len = in.read(data)) > 0) {
                bops.write(data, 0, len);
            }
            content = bops.toByteArray();
            in.close();
            bops.flush();
            bops.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // version 0 sends 6 blocks of 256 bytes, version 1 sends 8
        if (content.length < (version == 0 ? 1536 : 2048))
            return false;
        // isResult tracks only the data-block writes. The setup, status-text, blink and init
        // writes do not affect the return value.
        boolean isResult = true;

        // Any version other than 0 or 1 sends nothing and ends at the final return false.
        if(version == 0 || version == 1) {
            byte[] bufsSet = new byte[] {
                    0x02,
                    0x07,
                    0x16,
                    0x09,
                    (byte) version
            };
            // The mode frame carries the version as its fifth byte. Its write result is ignored,
            // and so is the upload-start frame's.
            this.write(bufsSet, 0, 5, 100);

            byte[] bufsUpload = new byte[] {
                    0x1B,
                    0x53,
                    0x01
            };
            this.write(bufsUpload, 0, 3, 100);

            // Each block frame is 260 bytes: 1B 53, a mode byte, a 1-based block number, then 256
            // data bytes. Bytes 0 and 1 are set once and reused for every block.
            byte[] bufs = new byte[260];
            bufs[0] = 0x1B;
            bufs[1] = 0x53;

            if (version == 0) {
                // Version 0 clears only the line before showing the status text, while version 1
                // clears the whole screen.
                this.DSP_ClearLine();
                this.DSP_Dispay("Downloading", "ASCII");
                bufs[2] = 0x02;
                for (int n = 0; n < 6; n++) {
                    // Block n copies content[n*256] through content[n*256+255]; for example, n=2
                    // sends bytes 512 to 767 with block number 3.
                    bufs[3] = (byte) (n + 1);

                    for (int i = 0; i < 256; i++) {
                        int x = n * 256;
                        bufs[i + 4] = content[x + i];
                    }

                    // Once any block write fails, &= keeps isResult false, but the loop still
                    // sends the remaining blocks.
                    isResult &= (this.write(bufs, 0, 260, 100) == 0);

                    // busy-wait delay
                    for (int z = 0; z < 400 * 1000 * 1000; z++) {
                    }
                }
                // Shows the completion text and starts the blink, waits, stops the blink and
                // reinitialises the display, then reports isResult.
                this.DSP_ClearScreen();
                this.DSP_Dispay("Download Complete!", "ASCII");
                this.DSP_SetBlink(0x1E);

                // busy-wait delay
                for (int z = 0; z < 300 * 1000 * 1000; z++) {
                }
                this.DSP_SetBlink(0x00);
                this.DSP_Init();
                if (isResult) {
                    return true;
                }
            } else {
                this.DSP_ClearScreen();
                this.DSP_Dispay("Downloading", "ASCII");
                // Version 1 uses mode byte 0x03 and eight blocks, where version 0 uses 0x02 and
                // six.
                bufs[2] = 0x03;
                for (int n = 0; n < 8; n++) {
                    bufs[3] = (byte) (n + 1);

                    for (int i = 0; i < 256; i++) {
                        int x = n * 256;
                        bufs[i + 4] = content[x + i];
                    }

                    isResult &= (this.write(bufs, 0, 260, 100) == 0);

                    // busy-wait delay
                    for (int z = 0; z < 400 * 1000 * 1000; z++) {
                    }
                }
                this.DSP_ClearScreen();
                this.DSP_Dispay("Download Complete!", "ASCII");
                this.DSP_SetBlink(0x1E);

                // busy-wait delay
                for (int z = 0; z < 300 * 1000 * 1000; z++) {
                }
                this.DSP_SetBlink(0x00);
                this.DSP_Init();
                if (isResult) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean DSP_SetBrightness(int brightness) {
        // Uses the same round trip as the other numeric setters, so brightness must be
        // non-negative and only its low byte is sent.
        byte[] bufs = new byte[] {
                0x1F,
                0x58,
                (byte) Integer.parseInt(Integer.toHexString(brightness),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public boolean DSP_SetBaudRate(int baudrate) {
        // Uses the same 0x30 offset as DSP_SetCommandSet, so baudrate 5 is sent as 0x35.
        int bau = 0x30 + baudrate;

        byte[] bufs = new byte[] {
                0x02,
                0x42,
                (byte) Integer.parseInt(Integer.toHexString(bau),16)
        };

        return (this.write(bufs, 0, 3, 100) == 0);
    }

    public String DSP_GetModel() {
        String result = "";

        byte[] bufs = new byte[] {
                0x02,
                0x07,
                0x0D,
                0x02
        };
        byte[] rbufs = new byte[20];
        // If the request write fails, the empty string is returned without any read.
        if( this.write(bufs, 0, 4, 100) == 0)
        {
            // Reads into the 20-byte buffer, passing a 200 timeout argument, the flag true and the
            // byte 0x00. readSize is the count that read returns.
            int readSize = this.read(rbufs, 0, 20, 200, true, (byte) 0x00);
            if (readSize > 0) {
                // The copy is made with readSize-1 as its third argument, and both log lines and
                // the result come from that copy. A readSize of 0 or less skips it, leaving "".
                byte[] tempbuf = ByteUtils.copy(rbufs, 0, readSize-1);
                LogUtils.i(TAG, ByteUtils.bytesToHexString(tempbuf));
                LogUtils.i(TAG, ByteUtils.bytesToAscii(tempbuf));
                result = ByteUtils.bytesToAscii(tempbuf);
            }

            return result;
        }
        return result;
    }

    public int DSP_GetFirmwareVersion_VFD() {
        byte[] bufs = new byte[] {
                0x02,
                0x0E
        };
        byte[] rbufs = new byte[2];
        if( this.write(bufs, 0, 2, 100) == 0)
        {
            // Reads two reply bytes with the flag false. If only one byte arrives, rbufs[1] is
            // still 0 from array initialisation.
            int readSize = this.read(rbufs, 0, 2, 200, false, (byte) 0x00);
            if (readSize > 0) {
                LogUtils.i(TAG, ByteUtils.bytesToHexString(rbufs));
                // Combines the reply bytes in swapped order (second, first) and subtracts the same
                // combination of the request bytes 0x0E and 0x02, so the value is taken relative
                // to the request.
                return ByteUtils.bytesToInt(rbufs[1],rbufs[0]) - ByteUtils.bytesToInt(bufs[1],bufs[0]);
            }

            // A failed write and an empty read both return 0.
            return 0;
        }
        return 0;
    }

}
