package com.ralveza.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.CRC16X;
import com.ralveza.utils.CharsetMap;
import com.ralveza.utils.ImageUtils;
import com.ralveza.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Dsp500API extends Dsp220API {
    private static final String TAG = "";
    private UploadListener mUploadListener;
    public Dsp500API(Context context) {
        super(context);
    }
    //==========================  上传文件专用  ==========================
    //修改波特率
    private boolean DSP_ChangeBaudRate(int iBaudRate) {
        byte[] bTmpCmd = new byte[7];
        bTmpCmd[0] = '\u0002';
        bTmpCmd[1] = '\u0007';
        bTmpCmd[2] = '\u0004';
        byte[] intToBytes4 = ByteUtils.intToBytes4(iBaudRate);
        System.arraycopy(intToBytes4, 0, bTmpCmd, 3, intToBytes4.length);
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }
    //查询商显 LCD固件版本
    public int DSP_GetFirmwareVersion_LCD() {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x0D, 0x01};
        byte[] pbBuf = new byte[1];
        if (write(bTmpCmd, 0, 4, 100) == 0) {
            if (read(pbBuf, 0, 1, 200, false, (byte) 0) > 0) {
                LogUtils.i(TAG, ByteUtils.bytesToAscii(pbBuf));
                return pbBuf[0];
            }
        }
        return 0;
    }

    //设置图片广告模式 0=视频广告模式 1=静态图片广告模式
    public boolean DSP_SetHeaderType(int bType) {
        byte[] bTmpCmd = new byte[3];
        bTmpCmd[0] = 2;
        bTmpCmd[1] = 7;
        String hexString = Integer.toHexString(9+bType);//二进制转16进制命令
        int temp4 = Integer.parseInt(hexString, 16);//16进制转十进制
        bTmpCmd[2] = (byte) temp4;//自定义命令
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }
    //设置显示模式 0 发送模式3，其他发送模式1，设置后重启客显
    public boolean DSP_SetDisplayStyle(int index) {
        int displayStyle=0;
        byte[] bTmpCmd = new byte[5];
        bTmpCmd[0] = 2;
        bTmpCmd[1] = 7;
        bTmpCmd[2] = 22;
        bTmpCmd[3] = 4;
        if(index==0){
            displayStyle=3;
        }else{
            displayStyle=1;
        }
        String hexString = Integer.toHexString(displayStyle);//二进制转16进制命令
        int temp4 = Integer.parseInt(hexString, 16);//16进制转十进制
        bTmpCmd[4] = (byte) temp4;//自定义命令
        write(bTmpCmd, 0, bTmpCmd.length, 100);
        return DSP_Restart();
    }

    //设置当前行数     0x14
    public boolean DSP_SetLines(int line) {
        byte[] bTmpCmd = new byte[4];
        bTmpCmd[0] = 2;
        bTmpCmd[1] = 7;
        bTmpCmd[2] = 0x14;
        String hexString = Integer.toHexString(line);//二进制转16进制命令
        int temp1 = Integer.parseInt(hexString, 16);//16进制转十进制
        bTmpCmd[3] = (byte) temp1;//自定义命令
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }

    //设置广告语内容 0x18
    public boolean DSP_SetBodyDefaultText(String strLine1, String strLine2, String strLine3, String strLine4,String strCharSet) {
        try {
            String strMsg = String.format("%-20s", strLine1)
                    + String.format("%-20s", strLine2)
                    + String.format("%-20s", strLine3)
                    + String.format("%-20s", strLine4);

            byte[] pbMsg = null;

            if (strCharSet.equalsIgnoreCase("")) {
                pbMsg = new byte[80];
                byte bTmp = 0;
                for (int i = 0; i < 80; i++) {
                    char cc = strMsg.charAt(i);
                    if (CharsetMap.cp866Map.containsKey(String.valueOf(cc)))
                        bTmp = CharsetMap.cp866Map.get(String.valueOf(cc));
                    else
                        bTmp = String.valueOf(cc).getBytes()[0];
                    pbMsg[i] = bTmp;
                }
            } else {
                pbMsg = strMsg.getBytes(strCharSet);
            }
            byte[] bTmpCmd = new byte[pbMsg.length + 3];
            bTmpCmd[0] = 2;
            bTmpCmd[1] = '\u0007';
            bTmpCmd[2] = 0x18;
            for (int i = 0; i < pbMsg.length; i++) {
                bTmpCmd[3 + i] = pbMsg[i];
            }

            return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //设置[标题]文字颜色
    public boolean DSP_SetTextColor_Header(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x0E, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    public boolean DSP_SetTextColor_Central(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x0F, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    public boolean DSP_SetTextColor_Footer(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x10, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    //设置[标题]背景颜色
    public boolean DSP_SetBackGroundColor_Header(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x11, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    public boolean DSP_SetBackGroundColor_Central(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x12, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    public boolean DSP_SetBackGroundColor_Footer(int color) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x13, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        return write(bTmpCmd, 0, 6, 100) == 0;
    }

    //添加QR码
    //strQrUrl  URL,   w QR宽 h QR高，以 0 结尾
    public boolean DSP_ShowQrCode(String strQrUrl, int w, int h) {
        byte[] pb = null;

        try {
            pb = strQrUrl.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int iSize = 2 + 1 + 2 + pb.length + 1;
        byte[] bTmpCmd = new byte[iSize];
        int idx = 0;
        bTmpCmd[idx++] = 2;//stx
        bTmpCmd[idx++] = '\u0007';
        bTmpCmd[idx++] = 0x1D;
        String h1 = Integer.toHexString(w);//二进制转16进制命令
        int width = Integer.parseInt(h1, 16);//16进制转十进制
        bTmpCmd[idx++] = (byte) width;//自定义命令

        String h2 = Integer.toHexString(h);//二进制转16进制命令
        int height = Integer.parseInt(h2, 16);//16进制转十进制
        bTmpCmd[idx++] = (byte) height;//自定义命令

        System.arraycopy(pb, 0, bTmpCmd, idx, pb.length);
        idx += pb.length;
        bTmpCmd[idx++] = 0;//ETX

        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }

    //添加带图片背景的QR码
    //strQrUrl  URL,   w QR宽 h QR高，以 0 结尾
    public boolean DSP_ShowQrCodeOnPicture(String strQrUrl, int w, int h) {
        byte[] pb = null;
        try {
            pb = strQrUrl.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int iSize = 2 + 1 + 2 + pb.length + 1;
        byte[] bTmpCmd = new byte[iSize];
        int idx = 0;
        bTmpCmd[idx++] = 2;//stx
        bTmpCmd[idx++] = '\u0007';
        bTmpCmd[idx++] = 0x1E;
        String h1 = Integer.toHexString(w);
        int width = Integer.parseInt(h1, 16);
        bTmpCmd[idx++] = (byte) width;

        String h2 = Integer.toHexString(h);
        int height = Integer.parseInt(h2, 16);
        bTmpCmd[idx++] = (byte) height;
        System.arraycopy(pb, 0, bTmpCmd, idx, pb.length);
        idx += pb.length;
        bTmpCmd[idx++] = 0;//ETX
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }

    //图片广告模式下，[自定义显示]命令
    public boolean DSP_ShowPicture(int id) {
        byte[] bTmpCmd = new byte[4];
        int idx = 0;
        bTmpCmd[idx++] = 2;//stx
        bTmpCmd[idx++] = '\u0007';
        bTmpCmd[idx++] = 0x1A;
        String h1 = Integer.toHexString(id);
        int temp1 = Integer.parseInt(h1, 16);
        bTmpCmd[idx++] = (byte) temp1;
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }


    //设置播放的图片
    public boolean DSP_SetPlayed(int pic) {
        byte[] bTmpCmd = new byte[] {0x02, 0x07, 0x19, (byte) (pic >> 8), (byte) pic};
        return write(bTmpCmd, 0, 5, 100) == 0;
    }

    //设置广告播放间隔
    public boolean DSP_SetPlayInterval(int tmin) {
        byte[] bTmpCmd = new byte[4];
        bTmpCmd[0] = 2;//stx
        bTmpCmd[1] = '\u0007';
        bTmpCmd[2] = 0x1B;
        String h1 = Integer.toHexString(tmin);
        int temp1 = Integer.parseInt(h1, 16);
        bTmpCmd[3] = (byte) temp1;
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }

    //设置待机时间
    public boolean DSP_SetStandbyTime(int tmin) {
        byte[] bTmpCmd = new byte[4];
        bTmpCmd[0] = 2;//stx
        bTmpCmd[1] = '\u0007';
        bTmpCmd[2] = 0x1C;
        String h1 = Integer.toHexString(tmin);
        int temp1 = Integer.parseInt(h1, 16);
        bTmpCmd[3] = (byte) temp1;//自定义命令
        return write(bTmpCmd, 0, bTmpCmd.length, 100) == 0;
    }

    /**
     * 上传图片到客显
     *
     * @param filename    客显上的文件名
     * @param fileWebPath 本地图片路径
     * @param imageWidth  缩放后的宽度
     * @param imageHeight 缩放后的高度
     * @return 0 成功，-1 打开文件失败，-2 加载或发送失败，-3 CRC 校验失败
     */
    public synchronized int DSP_UploadPicture(final String filename, String fileWebPath, int imageWidth, int imageHeight) {
        LogUtils.i(TAG,serialPort + " **上传图片到客显" + " FileName:" + filename +
            " FilePath:" + fileWebPath + " Width:" + imageWidth + " Height:" + imageHeight);

        Bitmap bitmap = BitmapFactory.decodeFile(fileWebPath);
        Bitmap scaleBitmap = ImageUtils.scaleImageTo(bitmap, imageWidth, imageHeight);
        byte[] imageByteArray = ImageUtils.bitmapToByte(scaleBitmap);
        final int FileSize = imageByteArray.length;
        if (FileSize == 0) {
            if (mUploadListener != null)
                mUploadListener.onUpload(0, -2);
            LogUtils.e(TAG,"  上传文件 加载文件失败");
            return -2;
        }
        int CRC = CRC16X.crc_16_CCITT_False(imageByteArray, imageByteArray.length);
        LogUtils.i(TAG,serialPort + " 图片" + " OrgWidth:" + bitmap.getWidth() + " OrgHeight:" + bitmap.getHeight() + " NewWidth:" + scaleBitmap.getWidth() + " NewHeight:" + scaleBitmap.getHeight());
        LogUtils.i(TAG,serialPort + " 图片" + " FileSize:" + FileSize + "" + CRC);

        try {
            //初始化
            if ("USB".equals(serialPort)) {
                DSP_ChangeBaudRate(115200);
                SystemClock.sleep(100);
                setBaudrate(115200);
            } else {
                DSP_ChangeBaudRate(115200);
                SystemClock.sleep(100);
                setBaudrate(115200);
            }
            SystemClock.sleep(100);

            String strTmp = filename + ",";
            strTmp += String.valueOf(FileSize);
            strTmp += ",";
            strTmp += String.valueOf(CRC);

            //打开文件
            strTmp += "\n";

            byte[] pbsTmp = null;//文件信息
            try {
                pbsTmp = strTmp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            LogUtils.i(TAG,serialPort + "  上传文件 打开文件");

            DSP_ClearScreen();
            DSP_Dispay("Downloading", "ASCII");
            clearbuffer();
            byte[] pReadBuf = new byte[3];
            byte[] command = null;
            byte[] openFileCmd = new byte[] {0x02, 0x07, 0x15};
            command=ByteUtils.byteMerger(openFileCmd,pbsTmp);

            if (write(command, 0, command.length, 200) != 0) {
                if (mUploadListener != null)
                    mUploadListener.onUpload(0, -1);
                return -1;
            }
            if (read(pReadBuf, 0, 3, 200, false, (byte) 0) < 0) {
                if (mUploadListener != null)
                    mUploadListener.onUpload(0, -1);
                return -1;
            }

            //客显回复 "OK" 表示文件已打开
            if (pReadBuf[0] == (byte) 79 && pReadBuf[1] == (byte) 75) {
                LogUtils.i(TAG,serialPort + "  打开文件成功");
            } else {
                LogUtils.i(TAG,serialPort + "  打开文件失败");
                if (mUploadListener != null)
                    mUploadListener.onUpload(0, -1);
                return -1;
            }

            if (mUploadListener != null)
                mUploadListener.onUpload(0, 0);

            //发送文件
            int index = 0;//已发送字节数
            int surplus = FileSize;//剩余字节数
            int bufferSize = 256;//buffer大小
            int percent = 0;
            while (surplus > 0) {
                byte[] buffer = new byte[bufferSize];
                if (surplus < bufferSize) {
                    bufferSize = surplus;
                    buffer = new byte[bufferSize];
                }
                System.arraycopy(imageByteArray, index, buffer, 0, buffer.length);
                LogUtils.i(TAG,serialPort + "" + ByteUtils.bytesToHexString(buffer));
                if (write(buffer, 0, buffer.length, 100) != 0) {
                    DSP_ClearScreen();
                    DSP_Dispay("Download failed", "ASCII");
                    LogUtils.e(TAG,serialPort + "");
                    if (mUploadListener != null)
                        mUploadListener.onUpload(percent, -2);
                    return -2;
                }
                index += bufferSize;
                surplus -= bufferSize;
                //验证CRC
                byte[] crcData =new byte[20];
                if (surplus <= 0) {
                    SystemClock.sleep(500);

                    int readCount = read(crcData, 0, 20, 500, true, (byte) 0x0A);
                    if (readCount < 0) {
                        DSP_ClearScreen();
                        DSP_Dispay("Download failed", "ASCII");
                        if (mUploadListener != null)
                            mUploadListener.onUpload(percent, -3);
                        return -3;
                    } else {
                        //读取实际数据长度
                        readCount = readCount - 1;
                    }
                    try {
                        //截取读到的数据中的CRC
                        String crc = ByteUtils.bytesToAscii(ByteUtils.copy(crcData, 0, readCount));
                        //验证CRC是否相等
                        if (!crc.equals(String.valueOf(CRC))) {
                            DSP_ClearScreen();
                            DSP_Dispay("Download failed", "ASCII");
                            LogUtils.e(TAG,serialPort + " 上传失败 CRC错误: 上位机:" + CRC + "" + crc);
                            if (mUploadListener != null)
                                mUploadListener.onUpload(percent, -3);
                            return -3;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        DSP_ClearScreen();
                        DSP_Dispay("Download failed", "ASCII");
                        LogUtils.e(TAG,serialPort + " 上传失败，读CRC错误");
                        if (mUploadListener != null)
                            mUploadListener.onUpload(percent, -3);
                        return -3;
                    }
                }
                percent = (int) ((1.0 * index / FileSize) * 100);
                if (percent > 100)
                    percent = 100;
                if (mUploadListener != null)
                    mUploadListener.onUpload(percent, 0);
            }
        } finally {
            SystemClock.sleep(1000);
            DSP_ChangeBaudRate(baudRate);
            SystemClock.sleep(100);
            setBaudrate(baudRate);
        }
        DSP_ClearScreen();
        DSP_Dispay("Download Complete", "ASCII");
        LogUtils.i(TAG,serialPort + "");
        clearbuffer();
        return 0;
    }

    public void setUploadListener(UploadListener uploadListener) {
        mUploadListener = uploadListener;
    }

    public interface UploadListener {
        void onUpload(int progress, int uploadCode);
    }
}
