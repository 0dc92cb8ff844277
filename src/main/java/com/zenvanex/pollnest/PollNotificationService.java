/*
 * Raises a system notification each time a poll is added under livePolls after the service began
 * watching. onStartCommand starts the watch only once per service instance. listenForNewPolls
 * first reads the existing polls once and marks each key in the PollNestNotifs preferences, and
 * only then attaches a child listener. When that listener replays the same keys, it finds them
 * marked and stays silent. A key is marked before its notification is shown, so a repeated add for
 * a marked key does not notify again.
 */
package com.zenvanex.pollnest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Started by HomeActivity; keeps watching livePolls while the app runs. It shares the
 * "notified_<key>" marks with HomeActivity, so each new poll is announced once.
 */
public class PollNotificationService extends Service {

    private static final String CHANNEL_ID = "pollnest_polls_channel";
    /**
     * Prevents a second listener from being attached when the service receives more start
     * commands. The flag belongs to this instance and is not saved.
     */
    private boolean listening = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!listening) {
            listening = true;
            listenForNewPolls();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with listening false and attaches again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private void listenForNewPolls() {
        SharedPreferences notifPrefs = getSharedPreferences("PollNestNotifs", MODE_PRIVATE);
        DatabaseReference pollsRef = FirebaseDatabase.getInstance().getReference().child("livePolls");

        // Polls present at start are marked without a notification
        pollsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                SharedPreferences.Editor editor = notifPrefs.edit();
                for (DataSnapshot child : snapshot.getChildren()) {
                    editor.putBoolean("notified_" + child.getKey(), true);
                }
                editor.apply();

                // Attached inside the one-time read so the existing keys are already marked. apply
                // updates the in-memory preferences at once, so the children replayed on attach
                // read as marked.
                pollsRef.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                        String mark = "notified_" + snapshot.getKey();
                        if (!notifPrefs.getBoolean(mark, false)) {
                            notifPrefs.edit().putBoolean(mark, true).apply();
                            showNewSurveysNotification(snapshot.getKey());
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot snapshot) {}

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void showNewSurveysNotification(String pollKey) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The poll key's hash serves as both the PendingIntent request code and the notification
        // id, so each key gets its own slot. Tapping the notification restarts the app at
        // SplashActivity in a cleared task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pollKey.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("New Surveys Available")
                .setContentText("New Surveys Available")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        getSystemService(NotificationManager.class).notify(pollKey.hashCode(), builder.build());
    }
}
