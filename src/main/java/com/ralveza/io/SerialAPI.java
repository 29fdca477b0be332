/*
 * Drives a serial device file through SerialPort. openDevice creates and opens the port, and
 * writeBuffer sends bytes one at a time under an overall deadline. readBuffer waits in 100 ms
 * polls for input before it reads, and clear flushes and discards pending input. A null
 * mSerialPort marks the closed state: openDevice returns early while it is set, readBuffer answers
 * -2 while it is null, and closeDevice needs it set.
 */
package com.ralveza.io;

import android.os.SystemClock;

import com.ralveza.utils.LogUtils;
import com.serialport.api.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SerialAPI {
    private static final String TAG = "SerialAPI";

    /**
     * The number of bytes per write in blockSizeCustom. At 1, each byte is its own write and the
     * smaller-last-chunk branch there never runs.
     */
    private static final int WRITEBYTEMAX = 1;

    private int readMinSize = 0;
    private int sleepReadTime = 50;

    private boolean ThreadFlg = false;
    private boolean isNeedOutTime = true;
    private SerialPort mSerialPort;
    private final File mFile;
    private int mBaudRate;
    private int mFlowControl;

    public SerialAPI(File file, int baudRate, int flowControl) {
        mFile = file;
        mBaudRate = baudRate;
        mFlowControl = flowControl;
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    /**
     * Returns 0 when the port is already open or opens now, and -1 when openSerialPort fails or
     * throws a SecurityException. Both failures reset mSerialPort to null, so isOpen stays false.
     */
    public int openDevice() {
        if (!isOpen()) {
            try {
                mSerialPort = new SerialPort(mFile, mBaudRate, mFlowControl);
                LogUtils.v(TAG, "openDevice 开始连接");
                if (!mSerialPort.openSerialPort()) {
                    LogUtils.i(TAG, mFile + " serial openSerialPort 失败");
                    mSerialPort = null;
                }
            } catch (SecurityException e) {
                LogUtils.i(TAG, mFile + " serial:" + e.getMessage());
                e.printStackTrace();
                mSerialPort = null;
            }
        } else {
            return 0;
        }
        if (mSerialPort == null) {
            LogUtils.i(TAG, mFile + " serial can't open serial");
            return -1;
        }
        LogUtils.i(TAG, mFile + " serial open success");
        return 0;
    }

    /**
     * size becomes blockSizeCustom's length, which acts as an end index rather than a count:
     * writeBuffer(data, 2, 5, t) sends data[2..4], three bytes.
     */
    public int writeBuffer(byte[] data, int offset, int size, int writeTimeOut) {
        return blockSizeCustom(data, offset, size, writeTimeOut);
    }

    /**
     * Returns -2 when the port is closed or maxSize is outside 1 to 1024, -1 on a wait timeout or
     * an IOException, and otherwise SerialPort.read's result. The requested count is maxSize -
     * offset, and offset itself is not passed to read.
     */
    public int readBuffer(byte[] rData, int offset, int maxSize, int readTimeOut) {
        if (mSerialPort != null) {
            if (maxSize >= 1 && maxSize <= 1024) {
                boolean read = true;
                boolean needWaitReadTime = false;
                FileInputStream in = mSerialPort.getFileInputStream();
                int available;
                try {
                    available = in.available();
                    LogUtils.e(TAG, mFile + " available:" + available);
                    // When enough bytes are already buffered, the wait is skipped and the read
                    // runs at once.
                    if (available < (maxSize - offset)) {
                        int count = 0;
                        int waittime = 100;
                        int maxPolls = 0;
                        if (readMinSize > 0) {
                            LogUtils.i(TAG, mFile + " Thread not block");
                            needWaitReadTime = true;
                        }
                        // The poll count rounds up past the timeout: a readTimeOut of 250 gives
                        // (250 + 100) / 100 = 3 polls, about 300 ms of sleeping.
                        maxPolls = (readTimeOut + waittime) / waittime;
                        read = false;
                        while (count < maxPolls) {
                            //一直刷新看available()值有没有变化
                            if (in.available() <= 0) {
                                SystemClock.sleep(waittime);
                            } else {
                                read = true;
                                break;
                            }
                            // Inside the loop count is always below maxPolls, so this branch never
                            // runs; a timeout leaves read false from before the loop.
                            if (count == maxPolls) {
                                LogUtils.e(TAG, mFile + " readBuffer time out");
                                read = false;
                            }
                            count++;
                        }
                    }
                    if (read) {
                        available = mSerialPort.read(rData, maxSize - offset);
                    } else {
                        available = -1;
                    }
                    if (needWaitReadTime) {
                        LogUtils.i(TAG, mFile + " Thread blocking");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                LogUtils.i(TAG, mFile + " len:" + available);
                return available;
            }
        }
        return -2;
    }

    public Boolean isOpen() {
        if (mSerialPort == null) {
            return false;
        } else {
            LogUtils.i(TAG, mFile + " serial opened");
            return true;
        }
    }

    /**
     * Needs an open port, because mSerialPort is used without a null check.
     */
    public int closeDevice() {
        mSerialPort.closeSerialPort();
        mSerialPort = null;
        LogUtils.i(TAG, mFile + " serial close device");
        return 0;
    }

    private int blockSend(byte[] data, int offset, int length, long overtime) {
        int size = 0;
        if (offset > length) {
            return -2;
        } else {
            size = mSerialPort.write(data, length);
            LogUtils.i(TAG, mFile + " transfer data:" + size);
            if (size != length - offset) {
                LogUtils.i(TAG, mFile + " lost " + (length - offset - size));
            }
            return size;
        }

    }

    /**
     * Writes data[offset..length-1] through one reused array, adding up each write's result. It
     * returns -2 when offset exceeds length and -1 once writeTimeOut ms have passed, with the
     * bytes already sent left sent. Otherwise it returns the summed count, and a shortfall is only
     * logged.
     */
    private int blockSizeCustom(byte[] data, int offset, int length, int writeTimeOut) {
        int size = 0;
        int onceWriteLen = 0;
        int transferSize = 0;
        if (offset > length) {
            return -2;
        } else {
            byte[] onceData = null;
            long startTime = System.currentTimeMillis();
            int onceTranSize = WRITEBYTEMAX;
            while (true) {
                //判断还要传送多大的数据
                onceTranSize = length - onceWriteLen - offset;
                if (onceTranSize <= 0) {
                    break;
                } else if (onceTranSize < WRITEBYTEMAX) {
                    onceData = new byte[onceTranSize];
                } else {
                    onceTranSize = WRITEBYTEMAX;
                    if (onceData == null) {
                        onceData = new byte[onceTranSize];
                    }
                }
                System.arraycopy(data, onceWriteLen + offset, onceData, 0, onceTranSize);
                onceWriteLen += onceTranSize;
                size = mSerialPort.write(onceData, onceData.length);
                transferSize += size;
                long currentTime = System.currentTimeMillis();
                // isNeedOutTime is never cleared, so the deadline always applies. It is checked
                // after each write, so a slow write can run past it.
                if (isNeedOutTime) {
                    if (currentTime - startTime > writeTimeOut) {
                        LogUtils.e(TAG, mFile + " transfered time out");
                        return -1;
                    }
                }
            }
            if (transferSize == (length - offset)) {
                LogUtils.i(TAG, mFile + " transfered size " + transferSize);
            } else {
                LogUtils.e(TAG, mFile + " transfered size " + transferSize + " all size " + (length - offset));
            }
            return transferSize;
        }
    }

    /**
     * After tcflush, whatever available() still reports is read and dropped; an IOException is
     * printed and swallowed.
     */
    public void clear() {
        if (mSerialPort != null && mSerialPort.getFileInputStream() != null) {
            try {
                mSerialPort.tcflush();
                int len = mSerialPort.getFileInputStream().available();
                LogUtils.i(TAG, mFile + " clearbuffer data " + len);
                if (len > 0) {
                    byte[] rDatabytes = new byte[len];
                    mSerialPort.read(rDatabytes, rDatabytes.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
