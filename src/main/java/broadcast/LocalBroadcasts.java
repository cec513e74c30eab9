package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-process broadcast bus: receivers registered here get the intents sent here whose action
 * their filter matches, on the main thread.
 */
public class LocalBroadcasts {
    private static LocalBroadcasts sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> mReceivers = new ArrayList<>();

    private LocalBroadcasts(Context context) {
        mContext = context;
    }

    public static synchronized LocalBroadcasts getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcasts(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(new Object[]{receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mReceivers.size() - 1; i >= 0; i--) {
            if (mReceivers.get(i)[0] == receiver) {
                mReceivers.remove(i);
            }
        }
    }

    public synchronized void sendBroadcast(final Intent intent) {
        for (final Object[] entry : new ArrayList<>(mReceivers)) {
            if (((IntentFilter) entry[1]).hasAction(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((BroadcastReceiver) entry[0]).onReceive(mContext, intent);
                    }
                });
            }
        }
    }
}
