/*
 * Wraps a PL2303G USB-serial driver behind integer status codes for opening, configuring, writing,
 * reading and draining a port. The constructor builds the driver and sets it to null when USB host
 * mode is unsupported. openUsbSerial initialises the link, then calls setBaudRate so that setup
 * pushes the stored line settings to the chip and the port is marked open. closeUsbSerial ends and
 * discards the driver, so afterwards setBaudRate, openUsbSerial, writeDataToSerial and
 * readDataFromSerial return -1 until a new instance is built.
 */
package com.ralveza.io;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.LogUtils;

import java.io.IOException;

import tw.com.prolific.driver.pl2303g.PL2303GDriver;

public class PL2303gAPI {
    /**
     * Set only by a successful openUsbSerial and cleared by closeUsbSerial; clear checks it so it
     * does not drain a port that was never opened.
     */
    private boolean isOpened;
    private static final String TAG = "PL2303gAPI";
    PL2303GDriver mSerial;
    /**
     * Current line settings. setBaudRate hands all five to setup, so a flow control chosen in
     * openUsbSerial stays in force. Data bits, parity and stop bits are never reassigned here, so
     * the port always runs 8N1.
     */
    private PL2303GDriver.BaudRate mBaudrate = PL2303GDriver.BaudRate.B9600;
    private PL2303GDriver.DataBits mDataBits = PL2303GDriver.DataBits.D8;
    private PL2303GDriver.Parity mParity = PL2303GDriver.Parity.NONE;
    private PL2303GDriver.StopBits mStopBits = PL2303GDriver.StopBits.S1;
    private PL2303GDriver.FlowControl mFlowControl = PL2303GDriver.FlowControl.OFF;


    /**
     * A failed enumeration is only logged, so the driver is kept; openUsbSerial then reports the
     * missing device through isConnected.
     */
    public PL2303gAPI(UsbManager usbManager, Context context, String serviceName) {
        mSerial = new PL2303GDriver(usbManager, context, serviceName);
        if (!mSerial.PL2303USBFeatureSupported()) {
            LogUtils.d(TAG, "No Support USB host API");
            mSerial = null;
        }

        if (mSerial != null && !mSerial.enumerate()) {
            LogUtils.d(TAG, "no more devices found");
        }
    }


    public Boolean isOpen() {
        if (mSerial != null) {
            return isOpened;
        } else {
            LogUtils.i(TAG, "PL2303 is not opened");
            return true;
        }
    }

    /**
     * Maps the numeric rate to the driver's enum and reapplies every stored setting through setup.
     * An unlisted rate falls back to 9600, so setBaudRate(14400) stores B9600. The stored rate
     * changes even when there is no driver, and in that case -1 comes back. An IOException from
     * setup also gives -1; otherwise setup's own result is returned.
     */
    public int setBaudRate(int baudRate) {
        int result = -1;
        switch (baudRate) {
            case 2400:
                mBaudrate = PL2303GDriver.BaudRate.B2400;
                break;
            case 4800:
                mBaudrate = PL2303GDriver.BaudRate.B4800;
                break;
            case 9600:
                mBaudrate = PL2303GDriver.BaudRate.B9600;
                break;
            case 19200:
                mBaudrate = PL2303GDriver.BaudRate.B19200;
                break;
            case 38400:
                mBaudrate = PL2303GDriver.BaudRate.B38400;
                break;
            case 57600:
                mBaudrate = PL2303GDriver.BaudRate.B57600;
                break;
            case 115200:
                mBaudrate = PL2303GDriver.BaudRate.B115200;
                break;
            case 230400:
                mBaudrate = PL2303GDriver.BaudRate.B230400;
                break;
            case 460800:
                mBaudrate = PL2303GDriver.BaudRate.B460800;
                break;
            case 614400:
                mBaudrate = PL2303GDriver.BaudRate.B614400;
                break;
            case 921600:
                mBaudrate = PL2303GDriver.BaudRate.B921600;
                break;
            case 1228800:
                mBaudrate = PL2303GDriver.BaudRate.B1228800;
                break;
            case 2457600:
                mBaudrate = PL2303GDriver.BaudRate.B2457600;
                break;
            case 3000000:
                mBaudrate = PL2303GDriver.BaudRate.B3000000;
                break;
            case 6000000:
                mBaudrate = PL2303GDriver.BaudRate.B6000000;
                break;
            case 12000000:
                mBaudrate = PL2303GDriver.BaudRate.B12000000;
                break;
            default:
                mBaudrate = PL2303GDriver.BaudRate.B9600;
                break;
        }
        if (null == mSerial)
            return -1;
        try {
            result = mSerial.setup(mBaudrate, mDataBits, mStopBits, mParity, mFlowControl);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks for a driver and a connected cable (-1 otherwise), initialises at the mapped rate,
     * then calls setBaudRate so setup sends the full settings, including flow control. Unknown
     * rates become 9600, and only a run with no failures sets isOpened and returns 0.
     */
    public int openUsbSerial(int baudRate, int flowControl) {

        LogUtils.d(TAG, "Enter openUsbSerial");
        if (null == mSerial) {
            LogUtils.d(TAG, "No mSerial");
            return -1;
        }
        if (!mSerial.isConnected()) {
            LogUtils.d(TAG, "connected failed, Please plug in PL2303 cable again!");
            return -1;
        } else {
            LogUtils.d(TAG, "openUsbSerial : isConnected ");
        }
        switch (baudRate) {
            case 2400:
                mBaudrate = PL2303GDriver.BaudRate.B2400;
                break;
            case 4800:
                mBaudrate = PL2303GDriver.BaudRate.B4800;
                break;
            case 9600:
                mBaudrate = PL2303GDriver.BaudRate.B9600;
                break;
            case 19200:
                mBaudrate = PL2303GDriver.BaudRate.B19200;
                break;
            case 38400:
                mBaudrate = PL2303GDriver.BaudRate.B38400;
                break;
            case 57600:
                mBaudrate = PL2303GDriver.BaudRate.B57600;
                break;
            case 115200:
                mBaudrate = PL2303GDriver.BaudRate.B115200;
                break;
            case 230400:
                mBaudrate = PL2303GDriver.BaudRate.B230400;
                break;
            case 460800:
                mBaudrate = PL2303GDriver.BaudRate.B460800;
                break;
            case 614400:
                mBaudrate = PL2303GDriver.BaudRate.B614400;
                break;
            case 921600:
                mBaudrate = PL2303GDriver.BaudRate.B921600;
                break;
            case 1228800:
                mBaudrate = PL2303GDriver.BaudRate.B1228800;
                break;
            case 2457600:
                mBaudrate = PL2303GDriver.BaudRate.B2457600;
                break;
            case 3000000:
                mBaudrate = PL2303GDriver.BaudRate.B3000000;
                break;
            case 6000000:
                mBaudrate = PL2303GDriver.BaudRate.B6000000;
                break;
            case 12000000:
                mBaudrate = PL2303GDriver.BaudRate.B12000000;
                break;
            default:
                mBaudrate = PL2303GDriver.BaudRate.B9600;
                break;
        }
        // Codes 0 to 5 select off, RTS/CTS, RFR/CTS, DTR/DSR, RTS/CTS plus DTR/DSR, and XON/XOFF.
        switch (flowControl) {
            case 0:
                mFlowControl = PL2303GDriver.FlowControl.OFF;
                break;
            case 1:
                mFlowControl = PL2303GDriver.FlowControl.RTSCTS;
                break;
            case 2:
                mFlowControl = PL2303GDriver.FlowControl.RFRCTS;
                break;
            case 3:
                mFlowControl = PL2303GDriver.FlowControl.DTRDSR;
                break;
            case 4:
                mFlowControl = PL2303GDriver.FlowControl.RTSCTSDTRDSR;
                break;
            case 5:
                mFlowControl = PL2303GDriver.FlowControl.XONXOFF;
                break;
            default:
                // unknown values keep the previous flow control
                break;
        }
        LogUtils.d(TAG, "baudRate:" + baudRate);
        // A failed init returns -2 when permission is missing, -3 when the chip is unsupported and
        // -1 for any other failure.
        if (!mSerial.InitByBaudRate(mBaudrate, 700)) {
            if (!mSerial.PL2303Device_IsHasPermission()) {
                LogUtils.d(TAG, "cannot open, maybe no permission");
                return -2;
            } else if (mSerial.PL2303Device_IsHasPermission() && !mSerial.PL2303Device_IsSupportChip()) {
                LogUtils.d(TAG, "cannot open, maybe this chip has no support, please use PL2303G chip.");
                return -3;
            }
            return -1;
        } else {
            LogUtils.d(TAG, "connected : OK");
            LogUtils.d(TAG, "Exit  openUsbSerial");
        }
        // InitByBaudRate sets only the rate; setup applies the flow control chosen above
        if (setBaudRate(baudRate) < 0)
            return -1;
        // Reached only when setup returned a non-negative result; otherwise -1 is returned and
        // isOpened stays false.
        isOpened = true;
        return 0;
    }

    /**
     * Only the constructor creates a driver, so this instance cannot be reopened. Returns 0 even
     * when nothing was open.
     */
    public int closeUsbSerial() {
        if (null != mSerial) {
            mSerial.end();
            mSerial = null;
        }
        isOpened = false;
        LogUtils.i(TAG, "USB is closed");
        return 0;
    }

    /**
     * Sends the whole buffer in one driver call. It returns -1 without a driver, -2 when the
     * device is not connected, -3 for a negative write result and 0 otherwise; the byte count is
     * not passed back.
     */
    public int writeDataToSerial(byte[] buffer) {
        LogUtils.d(TAG, "Enter writeDataToSerial");
        if (null == mSerial)
            return -1;

        if (!mSerial.isConnected()) {
            return -2;
        }

        LogUtils.d(TAG, "PL2303Driver Write 2(" + buffer.length + ") : " + ByteUtils.bytesToHexString(buffer));
        int res = mSerial.write(buffer, buffer.length);
        if (res < 0) {
            LogUtils.d(TAG, "setup2: fail to controlTransfer: " + res);
            return -3;
        }
        LogUtils.d(TAG, "Leave writeDataToSerial");

        return 0;

    }

    /**
     * Collects bytes into readBuffer from offset until readLen bytes have arrived, a chunk ends
     * with endByte (when checkEndByte is set), or readTimeout ms pass. It returns the byte count,
     * or -1 without a driver, -2 when not connected or timed out, and -3 for a negative total. A
     * timeout gives -2 even after some bytes were copied. readLen must not exceed
     * readBuffer.length - offset, because a full buffer caps every chunk at zero and then only the
     * timeout can end the loop.
     */
    public int readDataFromSerial(byte readBuffer[], int offset, int readLen, int readTimeout, boolean checkEndByte, byte endByte) {
        LogUtils.d(TAG, "Enter readDataFromSerial");


        if (null == mSerial)
            return -1;

        if (!mSerial.isConnected()) {
            return -2;
        }
        mSerial.PL2303Device_SetCommTimeouts(100);

        byte[] rbuf = new byte[readBuffer.length];
        int len = 0;
        int total = 0;
        boolean flag_timeout = false;

        long startReadTime = System.currentTimeMillis();
        while (true) {
            // The loop can stop with total above readLen, because a whole chunk that fits in
            // readBuffer is copied before this check runs.
            if (total >= readLen) {
                break;
            }

            // stop once the last chunk read ends with the end byte
            if (checkEndByte && len > 0) {
                if (rbuf[len - 1] == endByte) {
                    break;
                }
            }

            long currentTime = System.currentTimeMillis();
            // The deadline is checked only between reads, so the elapsed time can pass readTimeout
            // by the length of one read.
            if (currentTime - startReadTime >= readTimeout) {
                flag_timeout = true;
                break;
            }

            // The read lands in a scratch buffer the size of readBuffer and is then copied after
            // the bytes already collected, starting at readBuffer[offset].
            len = mSerial.read(rbuf);

            // This caps a chunk at the room left in readBuffer.
            if (len > readBuffer.length - offset - total) {
                // For example, with a readBuffer length of 16, offset 4 and total 8, a 10-byte
                // chunk is cut to 4 bytes, lands in readBuffer[12..15] and raises total to 12.
                len = readBuffer.length - offset - total;
            }

            if (len > 0) {
                for (int i = total; i < (len + total); i++) {
                    readBuffer[offset + i] = rbuf[i - total];
                }
            }
            // A negative read result is added as well and lowers total; a total below zero after
            // the loop gives -3.
            total += len;
            try {
                // Requests a 100-nanosecond pause between polls. An interrupt is caught and
                // ignored, so the loop goes on.
                Thread.sleep(0, 100);
            } catch (InterruptedException e) {
            }
        }

        if (flag_timeout) {
            LogUtils.d(TAG, "read data timeout");
            return -2;
        }

        if (total < 0) {
            LogUtils.d(TAG, "Fail to bulkTransfer(read data)");
            return -3;
        }
        LogUtils.d(TAG, "read len=" + total + " :" + ByteUtils.bytesToHexString(readBuffer));
        LogUtils.d(TAG, "Leave readDataFromSerial");
        return total;
    }

    /**
     * Reads into a throwaway 2048-byte buffer with a 100 ms deadline and drops the result, so each
     * call discards at most 2048 bytes.
     */
    public void clear() {
        if (mSerial != null) {
            if (mSerial.isConnected() & isOpened) {
                byte[] b = new byte[2048];
                LogUtils.i(TAG, "USB clear buffer");
                readDataFromSerial(b, 0, b.length, 100, false, (byte) 0x0);
            }
        }
    }
}
