/*
 * Counts down a fixed span, calling onTick about once per tick interval and onFinish once the span
 * runs out. It does this by posting messages to a Handler that reschedules itself. start() fixes
 * the deadline and posts the first message. stop() removes pending messages and sets a flag. Both
 * take the timer's lock, so a message already being handled can't reschedule after stop.
 */
package com.norvevan.beaconmanager.tools.touch;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class RepeatingTimer
{
    private final long totalMillis;
    private final long tickMillis;
    private long deadline;
    private volatile boolean stopped = false;
    private volatile boolean finished = false;

    public RepeatingTimer(long totalMillis, long tickMillis)
    {
        this.totalMillis = totalMillis;
        this.tickMillis = tickMillis;
    }

    public abstract void onTick(long remaining);

    public abstract void onFinish();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the timer, so the
     * callbacks run on that thread and that thread must have a Looper.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            synchronized (RepeatingTimer.this)
            {
                if (!stopped)
                {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0L)
                    {
                        RepeatingTimer.this.onFinish();
                        finished = true;
                    } else if (remaining < tickMillis)
                    {
                        // Less than one tick is left, so the timer waits out the remainder without
                        // another onTick.
                        sendMessageDelayed(obtainMessage(1), remaining);
                    } else
                    {
                        long lastTime = SystemClock.elapsedRealtime();
                        RepeatingTimer.this.onTick(remaining);
                        // Time spent in onTick is taken off the next delay, and whole missed ticks
                        // are skipped. With tickMillis 10 and an onTick lasting 25 ms, the delay
                        // -15 becomes -5 and then 5.
                        long delay = lastTime + tickMillis - SystemClock.elapsedRealtime();
                        while(delay < 0)
                        {
                            delay += tickMillis;
                        }

                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    };

    public final synchronized void stop()
    {
        stopped = true;
        handler.removeMessages(1);
    }

    public final synchronized RepeatingTimer start()
    {
        stopped = false;
        finished = false;
        // A zero or negative span finishes at once, on the calling thread.
        if (totalMillis <= 0L)
        {
            this.onFinish();
            finished = true;
        } else
        {
            deadline = SystemClock.elapsedRealtime() + totalMillis;
            handler.sendMessage(handler.obtainMessage(1));
        }
        return this;
    }

    public boolean isFinished()
    {
        return finished;
    }
}
