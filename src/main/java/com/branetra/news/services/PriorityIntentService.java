package com.branetra.news.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.branetra.news.utils.log.Log;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * This Service is an IntentService with the possibility to chose between priorities.
 * It also lets the developer set the handling to "Redelivery", which holds the Intents to be sure, that all get delivered.
 */
public abstract class PriorityIntentService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * All Items have same priority -> FIFO
     */
    public static final int NORMAL_PRIORITY = 50;
    /**
     * Low priority Items get handled at last
     */
    public static final int LOW_PRIORITY = 25;
    /**
     * Items with high priority get handled before NORMAL and LOW priority Items.
     */
    public static final int HIGH_PRIORITY = 100;
    /**
     * Items with absolute priority get handled before all others, including {@link #HIGH_PRIORITY} Intents.
     */
    public static final int ABSOLUTE_PRIORITY = 500;

    public static final String EXTRA_PRIORITY = "priority";

    private boolean mRedelivery;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private String mName;
    private PriorityBlockingQueue<QueueItem> mQueue;

    public PriorityIntentService(String name) {
        super();
        mName = name;
    }

    /**
     * Each message processes exactly one queued item, but not necessarily the one whose start
     * added that message: the queue always yields the highest priority first.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                QueueItem queueItem = mQueue.take();
                onHandleIntent(queueItem.intent);
                // Stopping with the start id of this message's start keeps the service running
                // when a later start has arrived meanwhile.
                if (mQueue.isEmpty()) stopSelf(msg.arg1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private final class QueueItem implements Comparable<QueueItem> {
        Intent intent;
        int priority;
        int startId;

        @Override
        public int compareTo(QueueItem another) {
            // A higher priority sorts first; equal priorities fall back to the lower startId,
            // giving FIFO order. Never returns 0, so two items are never equal.
            if (this.priority > another.priority) {
                return -1;
            } else if (this.priority < another.priority) {
                return 1;
            } else {
                return (this.startId < another.startId) ? -1 : 1;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("PriorityIntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mQueue = new PriorityBlockingQueue<QueueItem>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Only the looper is stopped; items still in the queue are discarded.
        mServiceLooper.quit();
    }

    protected abstract void onHandleIntent(Intent intent);

    public void start(Intent intent, int startId) {
        QueueItem queueItem = new QueueItem();
        queueItem.intent = intent;
        queueItem.startId = startId;
        // Any value is accepted; priorities other than the four constants still order numerically.
        queueItem.priority = intent.getIntExtra(EXTRA_PRIORITY, NORMAL_PRIORITY);

        mQueue.add(queueItem);
        // Enqueue before signalling, so take() in the handler never blocks waiting for this item.
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startId, 0));

        switch(queueItem.priority) {
            case LOW_PRIORITY:
                Log.d(TAG, "Download with low priority");
                break;
            default:
                Log.d(TAG, "Download with normal priority");
                break;
            case HIGH_PRIORITY:
                Log.d(TAG, "Download with high priority");
                break;
            case ABSOLUTE_PRIORITY:
                Log.d(TAG, "Download with absolute priority (force download)");
                break;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start(intent, startId);
        // With redelivery, a killed process gets the last intent resent; otherwise pending work is
        // lost.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }
}
