/*
 * Activity that plays a 352x288 video stream received over TCP. Picking a radio button sets str_ip
 * and n_port, and the start button then creates ShowVideoThread. That thread pulls delimited
 * frames from a TcpSocket, decodes each with X264Com, turns the bottom-up BGR output into ARGB
 * pixels and posts a Bitmap to MyHandler, which updates the ImageView. The volatile isEnd flag is
 * the shared stop signal: the UI raises it to end playback, and the thread, on leaving its loop,
 * clears svThread and posts message 2 so the button returns to "start".
 */
package me.cyvavan.vplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.FileInputStream;
import java.util.ArrayList;

import me.cyvavan.activity.R;

//
//
// 播放器
//
//

public class PlayerView extends Activity {

    /**
     * 420数据帧列表
     */
    ArrayList<byte[]> lst_data = new ArrayList<byte[]>();
    /**
     * 流播放结束标识
     */
    volatile boolean isEnd = true;
    /**
     * 编解码工具初始化标识
     */
    boolean f_x264 = false;
    /**
     * 处理进程类
     */
    MyHandler handler = new MyHandler();
    /**
     * 显示视频进程
     */
    ShowVideoThread svThread = null;
    /**
     * stop标识
     */
    Object exitLock = new Object();
    /**
     * start or stop 按钮
     */
    Button btn_start;
    /**
     * 播放器服务器IP
     */
    String str_ip = "";
    /**
     * 播放器服务器端口号
     */
    int n_port = 0;
    RadioGroup rGroup;
    RadioButton rBtn;
    /**
     * 编解码类
     */
    X264Com x264;
    /**
     * Replaced in onCreate from a string-array resource; its order must match the radio group's
     * children, because onCheckedChanged indexes both this array and ports by child position.
     */
    String[] hosts = new String[]{"", "", ""};
    int[] ports = new int[]{30010, 30010, 30010};

    /**
     * The decoder is initialised at 352x288, and f_x264 is true only when init returns 1; without
     * it the button listener does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        x264 = new X264Com();
        hosts = getResources().getStringArray(R.array.hosts);

        // 初始化编解码
        f_x264 = (1 == x264.init(352, 288));

        // 按钮点击事件
        btn_start = (Button) findViewById(R.id.button1);
        // The button label doubles as the playback state: "start" means idle, and any other label
        // means playing.
        btn_start.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (f_x264) {
                    String cmd = btn_start.getText().toString();
                    if (cmd.equals("start")) {
                        // A non-null svThread means the previous thread has not yet exited and
                        // cleared the field, so a second start is ignored until then.
                        if (null == svThread) {
                            // 要设置ip和端口
                            if (str_ip.equals("") || (0 >= n_port)) {
                                showMsgDialog("", "");
                            } else {
                                // This must precede construction, because the constructor starts
                                // the thread at once and run's loop exits immediately while isEnd
                                // is true.
                                isEnd = false;
                                svThread = new ShowVideoThread();
                                btn_start.setText("stop");
                            }
                        }
                    } else {
                        // Only raises the flag; the thread leaves its loop at the next check,
                        // closes the socket and clears svThread itself.
                        isEnd = true;
                        btn_start.setText("start");
                    }
                }
            }
        });

        // Target used until a radio button is checked; note the port differs from the 30010
        // entries in ports.
        str_ip = "";
        n_port = 50000;
        rBtn = (RadioButton) findViewById(R.id.radio0);
        rBtn.setText("");
        rBtn = (RadioButton) findViewById(R.id.radio1);
        rBtn.setText("");
        rBtn = (RadioButton) findViewById(R.id.radio2);
        rBtn.setText("");

        rGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every child must be a RadioButton, and the matching index must be valid in both
                // hosts and ports.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) group.getChildAt(i);
                    if (checkedId == btn.getId()) {
                        str_ip = hosts[i];
                        n_port = ports[i];
                        break;
                    }
                }
            }
        });
    }

    /**
     * 对话框提示
     *
     * @param msg   对话框内对具体内容
     * @param title 对话框标题
     */
    public void showMsgDialog(CharSequence msg, CharSequence title) {
        final AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(msg).setCancelable(true).setTitle(title)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dia = d.create();
        dia.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // 等待视频线程结束（无论其如何结束）后再释放解码器
            if (!isEnd) {
                isEnd = true;
                // Copied to a local because the thread nulls svThread as it exits, which could
                // happen between the null check and join.
                ShowVideoThread thread = svThread;
                if (thread != null) {
                    thread.join();
                }
            }
            // The decoder is released only after any running thread has ended; an interrupted join
            // skips the release.
            x264.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理进程类
     */
    class MyHandler extends Handler {

        /**
         * Message 1 carries a Bitmap to show, 2 follows a normal thread exit, and 3 means the
         * connection could not be opened.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    System.out.println("");
                    ImageView iv = (ImageView) findViewById(R.id.imageView1);
                    iv.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 2:
                    btn_start.setText("start");
                    break;
                case 3:
                    // On a failed connect the thread returned before its own cleanup, so this case
                    // resets isEnd, the button and svThread.
                    isEnd = true;
                    btn_start.setText("start");
                    svThread = null;
                    showMsgDialog("", "");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * RGB转换成像素数组
     *
     * @param data byte[] RGB数组
     * @param w    int    RGB图像宽度
     * @param h    int    RGB图像高度
     * @return int[] 返回对应像素
     */
    public int[] getPixelsFromByte(byte[] data, int w, int h) {
        int[] pixels = new int[w * h];
        int blue;
        int green;
        int red;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Output row i reads source row h-i-1, so for h=288 the first output row comes
                // from row 287; bytes are blue, green, red, masked with 0xFF to undo sign
                // extension.
                blue = data[((h - i - 1) * w + j) * 3] & 0xFF;
                green = data[((h - i - 1) * w + j) * 3 + 1] & 0xFF;
                red = data[((h - i - 1) * w + j) * 3 + 2] & 0xFF;
                pixels[i * w + j] = 0xff000000 | (red << 16) | (green << 8)
                        | blue;
            }
        }

        return pixels;
    }

    /**
     * Treats each byte as a decimal digit, most significant first: {0,0,1,2,3} gives 123; the
     * compound assignment truncates the double sum back to int.
     */
    private int getLen(byte[] data) {
        int len = 0;
        int n = data.length;
        for (int i = 0; i < n; i++) {
            len += data[i] * Math.pow(10, n - i - 1);
        }
        return len;
    }

    /**
     * 取单帧视频数据
     *
     * @param input FileInputStream 视频数据流
     * @return byte[] 返回单帧视频数据
     */
    private byte[] getVideoData(FileInputStream input) {
        // Reads a five-byte length header, then that many bytes as one frame; end of stream or an
        // exception returns null and sets isEnd.
        byte[] frame = null;
        try {
            byte[] data = new byte[5];
            if (input.read(data, 0, 5) != -1) {
                int len = getLen(data);
                data = new byte[len];
                if (input.read(data, 0, len) != -1) {
                    frame = data;
                } else {
                    isEnd = true;
                }
            } else {
                isEnd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isEnd = true;
        }

        return frame;
    }

    /**
     * 显示视频进程
     */
    class ShowVideoThread extends Thread {
        TcpSocket s;

        public ShowVideoThread() {
            System.out.println("str_ip====" + str_ip);
            System.out.println("n_port====" + n_port);
            // Uses str_ip and n_port as they are at construction, then starts the thread
            // immediately.
            s = new TcpSocket(str_ip, n_port, null, null, null, null);
            start();
        }

        @Override
        public void run() {
            try {
                // A failed connect returns from inside the try, skipping the cleanup after it, so
                // message 3 makes the handler do that cleanup.
                if (!s.init()) {
                    handler.sendEmptyMessage(3);
                    return;
                }

                while (!isEnd) {
                    byte[] data = s.getData();
                    if (null == data) {
                        sleep(10);
                        continue;
                    }
                    System.out.println("decodeLen = " + data.length);
                    // The last three bytes are the size, fps and key bytes TcpSocket leaves on
                    // each frame, so only length - 3 bytes are decoded.
                    data = x264.decode(data, data.length - 3);
                    // Only output of exactly 352*288*3 = 304128 bytes, one full BGR frame at the
                    // init size, is displayed; anything else is dropped.
                    if (null != data && data.length == (352 * 288 * 3)) {
                        int[] pixels = getPixelsFromByte(data, 352, 288);
                        Bitmap bmp = Bitmap.createBitmap(pixels, 352, 288,
                                Bitmap.Config.ARGB_8888);
                        Message msg = handler.obtainMessage(1,
                                bmp);
                        handler.sendMessage(msg);
                    }
                    sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            s.close();
            // Clearing svThread lets the start button create a new thread; message 2 resets the
            // label.
            svThread = null;
            handler.sendEmptyMessage(2);
            synchronized (exitLock) {
                exitLock.notifyAll();
            }
        }
    }
}
