/*
 * Keeps video ad placements pre-cached by using a repeating system alarm that delivers a broadcast
 * back to this receiver. start schedules the alarm once, guarded by the static timerRunning flag,
 * and stop cancels it. Each delivery either refills exhausted video caches or, once the static
 * requestCount has passed five, cancels the alarm. All failures are reported to the persona client
 * instead of being thrown.
 */
package ly.persona.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.persona.sdk.util.CollectionUtils;

public final class CampaignAlarmReceiver extends BroadcastReceiver {

    /**
     * Set when the alarm is scheduled and cleared when it is cancelled; start checks it so a
     * second call does not schedule twice.
     */
    private static boolean timerRunning = false;
    /**
     * Counts every alarm delivery and is never reset, so stopping only depends on how many alarms
     * have arrived since the class was loaded.
     */
    private static int requestCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase("CAMPAIGN_ALARM_ACTION")) {
            Logger.logDebugTagged("CampaignAlarmReceiver", "onReceive()");
            // With the counter starting at 0, deliveries 1 to 6 see 0 to 5 and pre-cache, and the
            // seventh sees 6 and cancels the alarm; the counter still increments afterwards.
            if (requestCount > 5) {
                stop();
            } else {
                preCacheCampaigns();
            }
            CampaignAlarmReceiver.requestCount++;
            Logger.logDebugTagged("CampaignAlarmReceiver", "countOfRequests: " + requestCount);
        }
    }

    private static void scheduleAlarm(Context context, long startMillis, long intervalMillis) {
        timerRunning = true;
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent alarmIntent = createAlarmIntent(context);
        // RTC_WAKEUP fires against wall-clock time and wakes the device, repeating every
        // intervalMillis until cancelled.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startMillis, intervalMillis, alarmIntent);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static void cancelAlarm(Context context) {
        timerRunning = false;
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(createAlarmIntent(context));
    }

    private static PendingIntent createAlarmIntent(Context context) {
        // The explicit component, fixed action and request code 9 make the PendingIntent built in
        // cancelAlarm match the scheduled one, so cancel removes that same alarm.
        Intent alarmIntent = new Intent(context, CampaignAlarmReceiver.class);
        alarmIntent.setAction("CAMPAIGN_ALARM_ACTION");
        return PendingIntent.getBroadcast(context, 9, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void preCacheCampaigns() {
        if (CampaignCache.isCacheEnabled()) {
            try {
                List<Initialization.Placement> units = PersonaManager.getInstance().getAdUnits();
                if (CollectionUtils.isNotEmpty(units)) {
                    for (Initialization.Placement placement : units) {
                        // Only rewarded_video and video_interstitial placements are pre-cached,
                        // and other types fall through untouched. A load is only triggered when
                        // the placement's current cache is exhausted.
                        switch (placement.type) {
                            case "rewarded_video":
                            case "video_interstitial":
                                CampaignAd ad = CampaignAd.get(placement.id);
                                if (ad.cache.isCurrentExhausted()) {
                                    ad.load();
                                }
                                Logger.logDebugTagged("CampaignAlarmReceiver", "preCache() placement.id: " + placement.id);
                                break;
                        }
                    }
                }
            } catch (Throwable t) {
                PersonaManager.getInstance().client
                        .reportError(t, "Can't run a pre-cache campaign with a timer");
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the timerRunning check; nothing is
     * scheduled when enabled is false or caching is disabled.
     */
    static synchronized void start(boolean enabled) {
        Logger.logDebugTagged("CampaignAlarmReceiver", "start(): " + enabled);
        if (enabled) {
            try {
                if (CampaignCache.isCacheEnabled() && !timerRunning) {
                    Context context = getAppContext();
                    // The first trigger is now, so a pre-cache runs right away, then hourly after
                    // that.
                    long triggerAt = System.currentTimeMillis();
                    long interval = TimeUnit.HOURS.toMillis(1);
                    scheduleAlarm(context, triggerAt, interval);
                    Logger.logDebugTagged("CampaignAlarmReceiver", "timerStarted");
                }
            } catch (Throwable t) {
                PersonaManager.getInstance().client.reportError(t, "Can't start CampaignAlarmReceiver");
            }
        }
    }

    static void stop() {
        try {
            Context context = getAppContext();
            cancelAlarm(context);
        } catch (Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Can't cancel CampaignAlarmReceiver");
        }
    }

    private static Context getAppContext() {
        return Personaly.getContext().getApplicationContext();
    }

}
