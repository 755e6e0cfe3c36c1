/*
 * Computes how long an output loop should wait before releasing the next frame, shortening the
 * interval when the queue holds more than stableBufSize frames and lengthening it when it holds
 * fewer. The expected call order is setBufSize, SleepTime, then BeginNextFrame after sleeping,
 * because SleepTime subtracts the time elapsed since the last BeginNextFrame. startPTZ temporarily
 * cuts the buffer time and the minimum interval, and SleepTime restores both once about ten
 * seconds have passed.
 */
package me.cyvavan.vplayer;

/**
 * 用于设置帧队列出队延时的类
 */
public class SmoothFrame {

    //桢数，从服务器获得的。当此值改变时，将重新赋值。
    private int frameRate = 0;
    //服务器指定的缓存时间。
    private final int defaultBufTime = 2000;
    private int bufTime = defaultBufTime;
    //稳定时存在的缓存（桢数）
    private int stableBufSize;

    //默认的turbo支持百分比（普通时0.7F，云台操作时0.3F）
    private final float defaultTurboPercent = 0.7F;
    private final float defaultTurboPercentPTZ = 0.3F;
    private float curTurboPercent = defaultTurboPercent;

    //取上BUFFER后延时时，对每桢的间隔时间的调整比值百分制。值越大，调整力度大。
    private int percent = 50;

    //记录出队前的时间
    private long beginTime = System.currentTimeMillis();

    //记录云台操作后turbo持续的时间
    private final long defaultPTZDelayTime = 10000L;
    private long lastPTZTime = 0;
    /**
     * Turbo time accumulated since startPTZ, added to on each SleepTime call; reaching 10000 ms
     * ends turbo.
     */
    private long curDelayTime = 0;
    //云台操作时使用的缓存时间
    private final long defaultBufTimePTZ = 500;

    private boolean flagPTZ = false;

    //正常情况下，桢对出对之间的间隔时间。
    private int normalFrameTime = 125;
    //packetBuf显示的缓存桢时，最快出桢的百分比。若要快出桢，请将此值调小。
    private int minFrameTime = (int) (normalFrameTime * curTurboPercent);
    //packetBuf显示的缓存桢时，最慢出桢的百分比。
    private int maxFrameTime = (int) (normalFrameTime * 1.5);

    //callback中传来的缓存桢数大小。
    private int bufSize = 0;


    /**
     * 构造函数，初始化类
     */
    public SmoothFrame() {
        // frameRate starts at 0, so 9 counts as a change: normalFrameTime = 1000/9 = 111,
        // minFrameTime = (int)(111*0.7) = 77, maxFrameTime = (int)166.5 = 166, and 2000 ms gives
        // stableBufSize 18.
        setFrameRate(9);
        setBufferTime(bufTime);
    }

    /**
     * 设置turbo支持的百分比,默认为0.7F。
     *
     * @param percent 百分比例如0.7F
     */
    public void setMinTurboPercent(float percent) {
        curTurboPercent = percent;
        // Depends on normalFrameTime, which is why setFrameRate updates that field before calling
        // this.
        minFrameTime = (int) (normalFrameTime * curTurboPercent);
    }

    /**
     * 设置缓存时间（ms），并重新计算稳定的缓存桢数
     *
     * @param time 缓存时间 ms
     */
    public void setBufferTime(int time) {
        bufTime = time;
        reCalculateStableBufSize();
    }

    /**
     * 取得缓存时间（ms）
     *
     * @return 返回缓存时间 ms
     */
    public int getBufferTime() {
        return bufTime;
    }

    /**
     * 取出队列中的桢数
     *
     * @return bufSize
     */
    public int getBufSize() {
        return bufSize;
    }

    /**
     * 设置队列中的缓存桢数。
     * 在每次对帧进行播放时，修改。以实时更新。
     */
    public void setBufSize(int bufSize) {
        this.bufSize = bufSize;
    }

    /**
     * 取得帧率
     *
     * @return frameRate
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * 设置服务器提供的帧率。
     *
     * @param frameRate 帧率
     */
    public void setFrameRate(int frameRate) {
        // Non-positive and unchanged rates are ignored, which also keeps 1000 / frameRate from
        // dividing by zero.
        if (frameRate > 0 && this.frameRate != frameRate) {
            this.frameRate = frameRate;

            normalFrameTime = 1000 / this.frameRate;
            setMinTurboPercent(curTurboPercent);
            maxFrameTime = (int) (normalFrameTime * 1.5);
            reCalculateStableBufSize();
        }
    }

    /**
     * 此参数决定了，取上BUFFER后延时时，对每桢的间隔时间的调整比值百分制。值越大，调整力度大。
     *
     * @return percent 百分比
     */
    public int getPercent() {
        return percent;
    }

    /**
     * 设置：取上BUFFER后延时时，对每桢的间隔时间的调整比值百分制。值越大，调整力度大。
     *
     * @param percent 百分比
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * 根据各参数，重新计算稳定的缓存桢数是多少。
     */
    private void reCalculateStableBufSize() {
        // Truncates: 500 ms at 9 fps gives (int)4.5 = 4 frames.
        stableBufSize = (int) ((bufTime / 1000.0) * frameRate);
    }


    /**
     * 此方法决定了：callback线程调用时，每一桢的所需delay时间。
     * 用2次曲线。
     *
     * @return retTime 返回固定的间隔时间
     */
    public int SleepTime() {
        // With stableBufSize 18, percent 50 and normalFrameTime 111: bufSize 9 gives disBuf 0.5,
        // disTime 10, then 1.0, so retTime 222 clamps to 166; bufSize 27 gives -1.0 after the sign
        // step, retTime 0, clamped to 77.
        double disBuf = (stableBufSize - bufSize) / (stableBufSize * 1.0);//与稳定缓存的差距
        double disTime = disBuf * 10 / (percent * 0.01);//差距再乘以一系数。这个系数可根据使用者自身要求进行调适。
        disTime = disTime * disTime * 0.01;//要调整的一个比例

        // Squaring lost the sign, so it is restored: a short queue lengthens the interval and a
        // long one shortens it.
        disTime = disTime * (stableBufSize > bufSize ? 1 : -1);

        //callback线程调用时，固定的delay时间。决定了一帧多长时间被播放一次。
        int retTime = (int) (normalFrameTime * (1 + disTime));

        if (retTime < minFrameTime) {//防止出桢过快
            retTime = minFrameTime;
        }
        if (retTime > maxFrameTime) {//防止出桢过慢
            retTime = maxFrameTime;
        }

        // Clamping happens before decode time is subtracted, so the result can drop below
        // minFrameTime, down to the 1 ms floor.
        long decodePassTime = System.currentTimeMillis() - beginTime;//解码时所耗的时间
        retTime -= decodePassTime;//休眠时间，为所要取的取间差减去解码所耗的时间
        if (retTime < 1) {//至少延时1ms
            retTime = 1;
        }

        //云台操作后的，持续性turbo的判断及处理
        if (flagPTZ) {
            curDelayTime += System.currentTimeMillis() - lastPTZTime;
            lastPTZTime = System.currentTimeMillis();
            //持续一段时间的turbo后，自动状态复原。
            if (curDelayTime >= defaultPTZDelayTime) {
                flagPTZ = false;//持续一段turbo后，flag复位。
                //状态复原（缓存时间、minTurboPercent）
                setBufferTime(defaultBufTime);
                setMinTurboPercent(defaultTurboPercent);
            }
        }
        return retTime;
    }

    /**
     * 取完sleep时间后，用于记录数据解码时间，BeginNextFrame()方法至级联于SleepTime()方法
     */
    public void BeginNextFrame() {
        beginTime = System.currentTimeMillis();
    }

    /**
     * 此方法用于调整解码的持续turbo时间
     */
    public void startPTZ() {
        // At 9 fps this makes minFrameTime (int)(111*0.3) = 33 and stableBufSize 4.
        flagPTZ = true;
        lastPTZTime = System.currentTimeMillis();
        curDelayTime = 0;
        setMinTurboPercent(defaultTurboPercentPTZ);
        //云台操作后，减小缓存时间以加快出桢
        setBufferTime((int) defaultBufTimePTZ);
    }

}
