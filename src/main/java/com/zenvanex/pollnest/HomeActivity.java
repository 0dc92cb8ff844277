/*
 * Shows a home dashboard for the user named by the "userMobile" intent extra and keeps it in step
 * with the Firebase Realtime Database through three live listeners: the user's record under
 * "users", the count under "app_config/active_users_count", and child additions under "livePolls".
 * The user listener sets two gating fields, the lock flag and the payment status, and the survey
 * and referral click handlers read both before opening another screen. A payment status change is
 * compared with the last value saved in SharedPreferences, so each change raises its notification
 * and dialog once. Poll keys are also saved in preferences, so polls that exist at first load
 * never notify, and onDestroy detaches the listeners.
 */
package com.zenvanex.pollnest;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Activity that owns the database listeners, notification posting and every dialog on the home
 * screen.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Used as the child key under "users" and inside the "payment_status_" preference key; when
     * the extra is absent the user listener is never attached.
     */
    private String userMobile;
    private TextView tvHello, tvBalance, tvActiveCount;
    private View statCompleted, statEarned;
    private DatabaseReference mDatabase;

    /**
     * Recomputed on each user record update and checked before the payment status by every gated
     * click handler.
     */
    private boolean isAccountLocked = false;

    /**
     * Together with backPressedTime, makes the first back press show a toast and a second press
     * within 2000 ms close the app.
     */
    private Toast backToast;
    private long backPressedTime = 0;

    /**
     * Preference file holding "notified_<pollKey>" booleans and "payment_status_<mobile>" strings,
     * both of which persist across launches.
     */
    private SharedPreferences notifPrefs;
    private static final String TAG = "HomeActivity";
    /**
     * The ID must match between createNotificationChannel and both notification builders, or posts
     * on API 26+ target a channel that doesn't exist.
     */
    private static final String CHANNEL_ID = "pollnest_polls_channel";

    /**
     * Starts as "approved", so until the first user snapshot arrives, or when no record loads, the
     * click handlers open their screens.
     */
    private String currentPaymentStatus = "approved";

    /**
     * Handles are kept so onDestroy can remove each listener from the same path it was added to.
     */
    private ValueEventListener userListener, configListener;
    private ChildEventListener pollsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        userMobile = getIntent().getStringExtra("userMobile");
        mDatabase = FirebaseDatabase.getInstance().getReference();
        notifPrefs = getSharedPreferences("PollNestNotifs", MODE_PRIVATE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Example: a press at 10,000 ms stores 10,000; a press at 11,500 passes 12,000 >
                // 11,500 and exits, while a press at 12,500 fails the check and shows the toast
                // again.
                if (backPressedTime + 2000 > System.currentTimeMillis()) {
                    if (backToast != null) backToast.cancel();
                    // Closes this activity and every activity below it in the task.
                    finishAffinity();
                } else {
                    backToast = Toast.makeText(HomeActivity.this, "Press back again to exit PollNest", Toast.LENGTH_SHORT);
                    backToast.show();
                }
                // Runs on both branches, so each press restarts the 2000 ms window.
                backPressedTime = System.currentTimeMillis();
            }
        });

        tvHello = findViewById(R.id.tvHello);
        tvBalance = findViewById(R.id.tvBalance);
        tvActiveCount = findViewById(R.id.tvActiveCount);
        statCompleted = findViewById(R.id.statCompleted);
        statEarned = findViewById(R.id.statEarned);

        // Without a mobile number there is no record path, so only the config and poll listeners
        // run.
        if (userMobile != null) {
            fetchUserData();
        }
        
        fetchAppConfig();
        
        createNotificationChannel();
        requestNotificationPermission();

        listenForNewPolls();

        // A failure to start the service is only logged, and the rest of the screen still sets up.
        try {
            startService(new Intent(this, PollNotificationService.class));
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to start notification service: " + e.getMessage());
        }

        // The checks run in a fixed order: the lock wins over everything, then "rejected" asks for
        // a new UTR, "pending" shows the waiting dialog, and any other value, including
        // null-mapped "approved", opens the surveys screen.
        View.OnClickListener openSurveysListener = v -> {
            if (isAccountLocked) {
                showAccountLockedDialog();
                return;
            }
            if ("rejected".equalsIgnoreCase(currentPaymentStatus)) {
                showResubmitUtrDialog();
            } else if ("pending".equalsIgnoreCase(currentPaymentStatus)) {
                showPendingApprovalDialog();
            } else {
                Intent intent = new Intent(this, SurveysActivity.class);
                intent.putExtra("userMobile", userMobile);
                startActivity(intent);
            }
        };

        findViewById(R.id.btnParticipate).setOnClickListener(openSurveysListener);

        // Unlike the survey gate, a "pending" status still opens the referral screen; only the
        // lock and "rejected" block it.
        View.OnClickListener openReferListener = v -> {
            if (isAccountLocked) {
                showAccountLockedDialog();
                return;
            }
            if ("rejected".equalsIgnoreCase(currentPaymentStatus)) {
                showResubmitUtrDialog();
            } else {
                Intent intent = new Intent(this, ReferAndEarnActivity.class);
                intent.putExtra("userMobile", userMobile);
                startActivity(intent);
            }
        };
        findViewById(R.id.cardReferEarn).setOnClickListener(openReferListener);
        findViewById(R.id.btnInvite).setOnClickListener(openReferListener);

        findViewById(R.id.ivMenu).setOnClickListener(v -> {
            showNavigationMenu();
        });

        // The notification icon uses the same gate as the participate button.
        findViewById(R.id.flNotification).setOnClickListener(openSurveysListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The paths here repeat the ones used in fetchUserData, fetchAppConfig and
        // listenForNewPolls; changing one place without the other leaves a listener attached after
        // the activity is gone.
        if (userListener != null) mDatabase.child("users").child(userMobile).removeEventListener(userListener);
        mDatabase.child("app_config").child("active_users_count").removeEventListener(configListener);
        // pollsListener is assigned only after the initial poll load returns, so the null check
        // skips it if the activity ends first.
        if (pollsListener != null) mDatabase.child("livePolls").removeEventListener(pollsListener);
    }

    private void showPendingApprovalDialog() {
        new AlertDialog.Builder(this)
                .setTitle("⏳ Payment Approval Pending")
                .setMessage("Your paid registration is currently under review by Admin. Once verified, you will get full access to join active polls & earn daily rewards!")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showResubmitUtrDialog() {
        // Called from database callbacks that can fire while the activity is closing, when showing
        // a dialog would fail.
        if (isFinishing() || isDestroyed()) return;

        final EditText etNewUtr = new EditText(this);
        etNewUtr.setHint("Enter 12-Digit Reference / UTR Code");
        etNewUtr.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // The filter caps entry at 12 characters but allows fewer, which the positive button
        // checks.
        etNewUtr.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        etNewUtr.setPadding(40, 30, 40, 30);

        new AlertDialog.Builder(this)
                .setTitle("⚠️ Payment Verification Rejected")
                .setMessage("Your payment reference code was rejected by Admin. Please re-enter your correct 12-digit UTR / Transaction ID below to resubmit for approval.")
                .setView(etNewUtr)
                .setCancelable(false)
                .setPositiveButton("Re-Submit UTR", (dialog, which) -> {
                    String newUtr = etNewUtr.getText().toString().trim();
                    // Example: "12345" has length 5, so a toast appears and a fresh, empty dialog
                    // replaces the dismissed one.
                    if (newUtr.length() != 12) {
                        Toast.makeText(this, "Transaction ID must be 12 digits", Toast.LENGTH_SHORT).show();
                        showResubmitUtrDialog();
                    } else {
                        // Reset Status to Pending, then update UTR, so the user listener never sees the new UTR while still rejected
                        mDatabase.child("users").child(userMobile).child("paymentStatus").setValue("pending");
                        mDatabase.child("users").child(userMobile).child("transactionId").setValue(newUtr);
                        // The writes are not awaited, so this message appears whether or not they
                        // succeed.
                        Toast.makeText(this, "🎉 UTR Code re-submitted! Waiting for Admin verification.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Logout", (dialog, which) -> {
                    dialog.dismiss();
                    // Clearing the session preferences means the next start goes back to login
                    // instead of restoring this user.
                    getSharedPreferences("PollNestSession", MODE_PRIVATE).edit().clear().apply();
                    Intent intent = new Intent(this, LoginActivity.class);
                    // Clearing the task leaves no screen to go back to after login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    private void showApprovalDialog() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("🎉 Account Approved!")
                .setMessage("Congratulations! Your membership payment has been verified & approved by Admin. You are now authorized to participate in all live surveys and earn daily rewards!")
                .setPositiveButton("Start Earning →", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Posts a one-off alert whose tap reopens this screen for the same user in a fresh task.
     */
    private void showStatusBarCustomNotif(String title, String message) {
        createNotificationChannel();
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("userMobile", userMobile);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // A time-based request code keeps each PendingIntent distinct, and FLAG_IMMUTABLE is
        // required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                // A time-based ID makes each alert a separate notification instead of replacing
                // the last one.
                manager.notify((int) System.currentTimeMillis(), builder.build());
            } catch (Exception e) {
                android.util.Log.e(TAG, "Custom notification failed: " + e.getMessage());
            }
        }
    }

    private void showAccountLockedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("🔒 Account Data Locked")
                .setMessage("Your refund request is currently being processed. Account survey features & data are locked.")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Channels exist only on API 26+, and re-creating one with the same ID doesn't duplicate it,
     * so both notify methods call this first.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "PollNest Survey Alerts";
            String description = "Notifications for new live polls and surveys";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The permission is runtime-only from API 33; the request isn't awaited, and later posts may
     * be dropped if it is denied.
     */
    private void requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    /**
     * Loads the current polls once, marks them, then attaches a child listener that alerts for
     * unmarked keys.
     */
    private void listenForNewPolls() {
        DatabaseReference pollsRef = mDatabase.child("livePolls");

        // Mark polls that already exist as notified, so only polls added later raise a notification
        pollsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                SharedPreferences.Editor editor = notifPrefs.edit();
                // With no polls nothing is marked, so every poll added later raises an alert.
                if (snapshot.exists()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String key = child.getKey();
                        if (key != null) {
                            editor.putBoolean("notified_" + key, true);
                        }
                    }
                    editor.apply();
                }

                // Attached only after the marks are written; onChildAdded first replays every
                // existing child, and the marks make those replays silent.
                pollsListener = pollsRef.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                        String key = snapshot.getKey();
                        if (key == null) return;

                        // Example: p1 and p2 exist at launch and are marked; when p3 is added,
                        // "notified_p3" reads false, is set true and one alert is posted, and a
                        // later replay of p3 finds it marked.
                        boolean notified = notifPrefs.getBoolean("notified_" + key, false);
                        if (!notified) {
                            // The mark is written before the alert is posted, so a repeated
                            // onChildAdded for the same key doesn't post twice.
                            notifPrefs.edit().putBoolean("notified_" + key, true).apply();
                            android.util.Log.d(TAG, "New live poll detected! Key: " + key);
                            showStatusBarNotification(key);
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
            public void onCancelled(@NonNull DatabaseError error) {
                android.util.Log.e(TAG, "Polls initial load cancelled: " + error.getMessage());
            }
        });
    }

    /**
     * Builds a fixed-text alert for a new poll; the key only seeds the request code, and a tap
     * restarts from the splash screen in a cleared task.
     */
    private void showStatusBarNotification(String pollKey) {
        createNotificationChannel();

        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request codes come from the key's hash, so different polls usually get separate
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                pollKey.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String groupedMessage = "New Surveys Available";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("New Surveys Available")
                .setContentText(groupedMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(groupedMessage))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                // A time-based ID gives each new poll its own notification.
                manager.notify((int) System.currentTimeMillis(), builder.build());
            } catch (Exception e) {
                android.util.Log.e(TAG, "Notification failed: " + e.getMessage());
            }
        }
    }

    /**
     * Opens a bottom-sheet menu in which each entry dismisses the sheet and opens its screen
     * directly, without the lock or payment checks used by the dashboard buttons.
     */
    private void showNavigationMenu() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_home_menu, null);
        bottomSheetDialog.setContentView(sheetView);

        // Forces the sheet fully open when shown, so every entry is visible without dragging it
        // up.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            View bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        sheetView.findViewById(R.id.menuProfile).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("userMobile", userMobile);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuSurveys).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, SurveysActivity.class);
            intent.putExtra("userMobile", userMobile);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuRefer).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, ReferAndEarnActivity.class);
            intent.putExtra("userMobile", userMobile);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuPrivacyPolicy).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuTerms).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, TermsConditionsActivity.class);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuContactUs).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        });

        sheetView.findViewById(R.id.menuRequestRefund).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent = new Intent(this, RequestRefundActivity.class);
            intent.putExtra("userMobile", userMobile);
            startActivity(intent);
        });

        // Logs out in the same way as the rejected-UTR dialog: it clears the session and starts
        // login in a new task.
        sheetView.findViewById(R.id.menuLogout).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            
            getSharedPreferences("PollNestSession", MODE_PRIVATE).edit().clear().apply();
            
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        bottomSheetDialog.show();
    }

    /**
     * The listener fires once with the current record and again on every change, so the gating
     * fields, the dialogs and the stats are recomputed each time.
     */
    private void fetchUserData() {
        userListener = mDatabase.child("users").child(userMobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    User user = snapshot.getValue(User.class);
                    if (user != null) {
                        // These two fields are read straight from the snapshot rather than from
                        // the mapped User.
                        String refundStatus = snapshot.child("refundStatus").getValue(String.class);
                        String accountStatus = snapshot.child("accountStatus").getValue(String.class);

                        // Example: refundStatus "requested" with accountStatus "active" gives
                        // true; refundStatus null with accountStatus "locked" also gives true.
                        isAccountLocked = "requested".equals(refundStatus) || "refunded".equals(refundStatus) || "locked".equals(accountStatus);
                        
                        // A record without paymentStatus counts as "approved".
                        String pStatus = user.paymentStatus != null ? user.paymentStatus : "approved";
                        currentPaymentStatus = pStatus;
                        
                        // The default "approved" means a user seen for the first time as approved
                        // raises nothing, and a first "pending" is saved without any alert.
                        String lastPaymentStatus = notifPrefs.getString("payment_status_" + userMobile, "approved");
                        if (!lastPaymentStatus.equals(pStatus)) {
                            notifPrefs.edit().putString("payment_status_" + userMobile, pStatus).apply();
                            
                            // Example: the saved value is "pending" and the record turns
                            // "approved", so the new value is saved and one notification plus one
                            // dialog appear; later updates that stay "approved" match and skip
                            // this block.
                            if ("approved".equalsIgnoreCase(pStatus)) {
                                showStatusBarCustomNotif("🎉 Account Approved!", "Your membership payment has been verified & approved! You can now join active polls.");
                                showApprovalDialog();
                            } else if ("rejected".equalsIgnoreCase(pStatus)) {
                                showStatusBarCustomNotif("⚠️ Payment Verification Rejected", "Your payment reference was rejected. Tap to re-submit your 12-digit UTR Code.");
                                showResubmitUtrDialog();
                            }
                        } else {
                            // With no change but a status still "rejected", the resubmit dialog
                            // opens again on each record update, including the first snapshot
                            // after a restart.
                            if ("rejected".equalsIgnoreCase(pStatus)) {
                                showResubmitUtrDialog();
                            }
                        }

                        tvHello.setText("Hello, " + user.fullName + "!");

                        // A locked account hides its real balance and stats behind placeholder
                        // values.
                        if (isAccountLocked) {
                            tvBalance.setText("🔒 LOCKED");
                            updateStat(statCompleted, R.drawable.ic_stats_surveys, "0", "Surveys\nCompleted", "#8A2BE2");
                            updateStat(statEarned, R.drawable.ic_rupee, "🔒 Locked", "Total\nEarned", "#4169E1");
                        } else {
                            // A missing earnings value shows as "₹ 0" in the header, while the
                            // stat card falls back to "0" in updateStat.
                            tvBalance.setText(user.totalEarnings != null ? user.totalEarnings : "₹ 0");
                            updateStat(statCompleted, R.drawable.ic_stats_surveys, String.valueOf(user.surveysCompleted), "Surveys\nCompleted", "#8A2BE2");
                            updateStat(statEarned, R.drawable.ic_rupee, user.totalEarnings, "Total\nEarned", "#4169E1");
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showToast("Data fetch cancelled: " + error.getMessage());
            }
        });
    }

    /**
     * Keeps the active-users label in step with a single config value, which it reads as a string.
     */
    private void fetchAppConfig() {
        configListener = mDatabase.child("app_config").child("active_users_count").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String count = snapshot.getValue(String.class);
                    // Null or absent values leave the previous label in place.
                    if (count != null && tvActiveCount != null) {
                        tvActiveCount.setText(count + "\nActive Users");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Fills one stat card from its child views; a missing card or any missing child is skipped, so
     * the layout may omit parts of a card.
     */
    private void updateStat(View view, int iconRes, String value, String label, String colorHex) {
        if (view == null) return;
        ImageView ivIcon = view.findViewById(R.id.ivStatIcon);
        TextView tvValue = view.findViewById(R.id.tvStatValue);
        TextView tvLabel = view.findViewById(R.id.tvStatLabel);

        if (ivIcon != null) {
            ivIcon.setImageResource(iconRes);
            // "#RRGGBB" -> "#22RRGGBB": same colour at low alpha for the icon background
            ivIcon.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor(colorHex.replace("#", "#22"))));
            // colorHex must be "#RRGGBB", because parseColor throws on anything it can't read and
            // the alpha insert assumes a single leading '#'.
            ivIcon.setColorFilter(android.graphics.Color.parseColor(colorHex));
        }
        // A null value, such as missing earnings, shows as "0".
        if (tvValue != null) tvValue.setText(value != null ? value : "0");
        if (tvLabel != null) tvLabel.setText(label);
    }

    /**
     * Used by the user listener to report a cancelled read.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
