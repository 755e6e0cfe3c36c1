/*
 * Plays live video from one camera. init reads the extras, posts message 1 for a loading dialog
 * and starts GetVideoServerThread, whose lookup result arrives as message 2. The handler then
 * starts two threads. GetVideoDataThread reads the socket stream, cuts it into frames at "<!ROW>"
 * markers and queues them in lst_data. ShowVideoThread dequeues frames, decodes them with X264Com
 * into 3-byte pixels, builds a Bitmap and posts it as message 3. lst_data is the shared queue,
 * locked on itself; bEndGvd and bEndSv are stop flags set by stopThread from onDestroy; vpSize,
 * taken from the first key frame, indexes the size tables for both decoder setup and bitmap size.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.util.ConnectionUtil;
import me.cyvavan.vplayer.X264Com;

public class ShowVideo extends Activity {
    private int position;
    private String username, pwd, serverAddress, cameraId, cameraName,
            webAddress, sessionID, serverIP;
    /**
     * Stop flags checked at the top of each worker loop; setting one ends that thread at its next
     * check, not at once.
     */
    private Boolean bEndGvd = false, bEndSv = false;
    private int vpSize = 0;
    /**
     * bInit marks that the decoder has been set up for vpSize; onDestroy clears it.
     */
    private boolean bInit = false, bX264 = false;
    /**
     * Lets the handler skip starting the stream if the activity was destroyed before the server
     * lookup returned.
     */
    private boolean bDestroy = false;
    private ImageView videoView;
    private X264Com x264;
    private ProgressDialog progressDialog;
    /**
     * FIFO of frame payloads: the data thread appends and the show thread removes index 0, both
     * while holding the list's lock.
     */
    private ArrayList<byte[]> lst_data = new ArrayList<byte[]>();
    private TextView loadingText;
    private GetVideoServerThread gvsThread;
    private GetVideoDataThread gvdThread;
    private ShowVideoThread svThread;
    private ConnectionUtil util;
    private VideoServerBean videoServer;
    private ShowVideoHandler svHandler;

    /**
     * Parallel tables indexed by vpSize; for example index 2 gives 320x240.
     */
    private static final int width[] = new int[] { 160, 176, 320, 352, 640, 720, 720 };
    private static final int height[] = new int[] { 120, 144, 240, 288, 480, 288, 576 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplay);
        init();
    }

    public void init() {
        getCameraData();
        x264 = new X264Com();
        videoView = (ImageView) findViewById(R.id.video_image);
        loadingText = (TextView) findViewById(R.id.tv_reading);
        util = new ConnectionUtil();
        svHandler = new ShowVideoHandler();
        // Only one lookup thread at a time; the handler clears gvsThread once the lookup has
        // reported.
        if (gvsThread == null) {
            gvsThread = new GetVideoServerThread();
            // Queued before start so the dialog exists before message 2 dismisses it.
            svHandler.sendEmptyMessage(1);
            gvsThread.start();
        }
    }

    public void getCameraData() {
        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        username = b.getString("username");
        pwd = b.getString("pwd");
        serverAddress = b.getString("serverAddress");
        cameraId = b.getString("cameraId");
        cameraName = b.getString("cameraName");
        webAddress = b.getString("webAddress");
        sessionID = b.getString("sessionID");
        serverIP = b.getString("serverIp");
        position = b.getInt("position");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopThread only raises flags; a data thread blocked in read leaves only when data
        // arrives, the stream ends or the 10-second timeout fires.
        stopThread();
        bInit = false;
        bDestroy = true;
    }

    /**
     * Clears each stop flag before starting its thread, so the new loop does not exit on a flag
     * left set by an earlier stop.
     */
    public void startThread() {
        if (svThread == null) {
            svThread = new ShowVideoThread();
            bEndSv = false;
            svThread.start();
        }
        if (gvdThread == null) {
            gvdThread = new GetVideoDataThread();
            bEndGvd = false;
            gvdThread.start();
        }
    }

    /**
     * Nulls the references so startThread can create fresh threads; the old ones are not joined.
     */
    public void stopThread() {
        if (svThread != null) {
            bEndSv = true;
            svThread = null;
        }
        if (gvdThread != null) {
            bEndGvd = true;
            gvdThread = null;
        }
    }

    // 获取视频流数据
    public class GetVideoDataThread extends Thread {
        private Socket socket;
        private BufferedInputStream in = null;
        private BufferedOutputStream out = null;
        /**
         * 1 MiB receive buffer; if it fills with no marker, bSize - bufLen is 0, read returns 0
         * and the loop ends.
         */
        private static final int bSize = 1048576;

        public void run() {
            super.run();
            try {
                // 在本线程中连接，不占用界面线程
                socket = new Socket(videoServer.getAddress(), videoServer.getPort());
                // A read that waits 10 seconds throws, which lands in the catch and closes the
                // connection.
                socket.setSoTimeout(10000);
                in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                byte[] buffer = new byte[bSize];
                int bufLen = 0;
                // Six-byte delimiter that separates frames in the stream.
                byte[] token = new byte[6];
                token[0] = (byte) '<';
                token[1] = (byte) '!';
                token[2] = (byte) 'R';
                token[3] = (byte) 'O';
                token[4] = (byte) 'W';
                token[5] = (byte) '>';
                byte[] tmp = null;
                String hd = "";
                byte[] head = hd.getBytes();
                for (int i = head.length - 1; i >= 0; i--) {
                    head[i] -= 48;
                }
                out.write(head);
                out.flush();
                this.sleep(10);
                util.getKeyFrame(cameraId, serverIP, sessionID, webAddress);
                boolean first = true;
                while (!bEndGvd) {
                    // Appends after the bufLen bytes carried over from the last pass, so a frame
                    // split across reads is joined.
                    int n = in.read(buffer, bufLen, bSize - bufLen);

                    if (n <= 0) {
                        break;
                    }
                    bufLen += n;
                    int lastIndex = 0;

                    // Checks every start position where a whole marker still fits; a match needs
                    // all six bytes equal.
                    for (int i = 0; i + token.length <= bufLen; i++) {

                        int sn = 0;
                        for (int j = 0; j < token.length; j++) {
                            if (buffer[i + j] == token[j]) {
                                sn++;
                            }
                        }

                        if (sn == token.length) {

                            // The bytes from the end of the previous marker (lastIndex) up to this
                            // one form one frame; with lastIndex 0 and a marker at 10, tmp holds
                            // 10 bytes.
                            tmp = new byte[i - lastIndex];
                            System.arraycopy(buffer, lastIndex, tmp, 0, tmp.length);

                            // The last three bytes of a frame are a trailer of size index, fps and
                            // key flag; frames under three bytes are dropped.
                            if (tmp.length >= 3) {
                                byte key = tmp[tmp.length - 1];
                                byte fps = tmp[tmp.length - 2];
                                byte size = tmp[tmp.length - 3];

                                synchronized (lst_data) {
                                    // Until a frame whose trailer flags a key frame arrives, every
                                    // frame is discarded, and that frame's size index fixes vpSize
                                    // for the whole stream.
                                    if (first) {
                                        // The range check keeps vpSize a valid index into both
                                        // tables.
                                        if (key == 1 && size >= 0
                                                && size < width.length
                                                && size < height.length) {
                                            vpSize = size;
                                            lst_data.add(tmp);
                                            first = false;
                                        }
                                    } else {
                                        lst_data.add(tmp);
                                    }
                                }
                            }

                            // The next frame starts after the marker; i += 5 plus the loop's i++
                            // steps past its six bytes.
                            lastIndex = i + token.length;
                            i += 5;
                        }
                    }
                    // Moves the unfinished tail to the front; with bufLen 100 and lastIndex 70, 30
                    // bytes move to 0 and bufLen becomes 30. With no marker found, lastIndex stays
                    // 0 and the bytes wait for the next read.
                    if (lastIndex > 0 && lastIndex < bufLen) {
                        bufLen = bufLen - lastIndex;
                        System.arraycopy(buffer, lastIndex, buffer, 0, bufLen);
                    } else if (lastIndex == bufLen) {
                        bufLen = 0;
                    }
                    this.sleep(10);
                }
                // Marks the stream as ended whether the loop stopped on the flag or on end of
                // stream.
                bEndGvd = true;
                close();
            } catch (Exception e) {
                System.out.println("读取数据超时！");
                bEndGvd = true;
                close();
                e.printStackTrace();
            }
        }

        // 关闭资源数据
        public void close() {
            // Each resource is nulled after closing, so a second call skips it.
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    // 获取视频服务器
    public class GetVideoServerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The result may be null; the handler checks it before starting the stream.
            videoServer = util.getVideoServer(cameraId, serverIP, sessionID, webAddress, cameraName);
            svHandler.sendEmptyMessage(2);
        }
    }

    // 显示视频处理
    public class ShowVideoHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                progressDialog = ProgressDialog.show(ShowVideo.this, "Loading...", "Please wait...", true, false);
                break;
            case 2:
                if (bDestroy) { // 界面已销毁，不再启动线程
                    break;
                }
                progressDialog.dismiss();
                videoView.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                // Cleared so a later init could start a fresh lookup.
                gvsThread = null;
                if (videoServer != null) {
                    startThread();
                } else {
                    Toast.makeText(ShowVideo.this, "",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                loadingText.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // msg.obj is the Bitmap built by ShowVideoThread.
                videoView.setImageBitmap((Bitmap) (msg.obj));
                break;
            default:
                break;
            }
        }
    }

    // 解压缩
    public class ShowVideoThread extends Thread {
        public void run() {
            super.run();
            try {
                while (!bEndSv) {
                    byte[] data = null;
                    synchronized (lst_data) {
                        if (lst_data.size() > 0) {
                            data = lst_data.remove(0);
                        }
                    }
                    if (data != null) {
                        // The decoder is set up from the first dequeued frame, whose vpSize the
                        // data thread already fixed; if init does not return 1 the thread returns
                        // and nothing is drawn.
                        if (!bInit) {
                            System.out.println("");
                            bX264 = x264.init(width[vpSize], height[vpSize]) == 1;
                            if (!bX264) {
                                System.out.println("");
                                return;
                            }
                            bInit = true;
                        }

                        // The length passed leaves out the three-byte trailer.
                        data = x264.decode(data, data.length - 3);

                        // Only frames of exactly width*height*3 bytes are drawn; for vpSize 2 that
                        // is 320*240*3 = 230400 bytes.
                        if (data != null && data.length == (width[vpSize] * height[vpSize] * 3)) {

                            int pixels[] = getPixelsFromByte(data, width[vpSize], height[vpSize]);
                            Bitmap bmp = Bitmap.createBitmap(pixels, width[vpSize], height[vpSize],
                                    Bitmap.Config.ARGB_8888);
                            Message msg = svHandler.obtainMessage(3, bmp);
                            svHandler.sendMessage(msg);
                        }

                    }
                    this.sleep(10);
                }
                bEndSv = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Turns bottom-up rows of 3-byte blue-green-red pixels into top-down opaque ARGB ints:
         * output row i reads source row h-i-1, so with h 240 row 0 reads row 239. Masking with
         * 0xff keeps bytes above 127 from going negative.
         */
        public int[] getPixelsFromByte(byte[] data, int w, int h) {
            int pixels[] = new int[w * h];
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int a = 0xff;
                    int b, g, r;
                    b = data[((h - i - 1) * w + j) * 3] & 0xff;
                    g = data[((h - i - 1) * w + j) * 3 + 1] & 0xff;
                    r = data[((h - i - 1) * w + j) * 3 + 2] & 0xff;
                    pixels[i * w + j] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
            return pixels;
        }
    }

}
