/*
 * Shows a user's profile and bank details, read once from the Realtime Database node
 * users/<mobile>, and lets the user edit and save them. onCreate takes the mobile number from the
 * launching intent, binds the views and starts fetchUserData, whose callback stores the record in
 * currentUser and fills seven field views through updateUI and setupField. One isEditMode flag,
 * flipped by toggleEditMode, decides whether each field shows its read-only text or its editor,
 * and whether the main button edits or saves. Saving copies the editor text back into currentUser,
 * requires six fields to be non-empty, writes the whole object and then returns to HomeActivity.
 */
package com.zenvanex.pollnest;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ProfileActivity extends AppCompatActivity {

    private TextView tvName, tvMemberSince, tvEarningsValue, tvBtnUpdateText;
    private View btnUpdateProfile;
    /**
     * Each is a container whose tvLabel, tvValue, etValue and ivEdit children are looked up by id
     * in setupField, setFieldEditMode and updateProfileInFirebase.
     */
    private View fieldFullName, fieldEmail, fieldPhone, fieldAddress, fieldBankName, fieldIFSC, fieldAccount;
    private DatabaseReference mDatabase;
    private String userMobile;
    /**
     * Stays null until the fetch callback delivers a record, and updateProfileInFirebase returns
     * at once while it is null.
     */
    private User currentUser;
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        userMobile = getIntent().getStringExtra("userMobile");
        mDatabase = FirebaseDatabase.getInstance().getReference();

        tvName = findViewById(R.id.tvName);
        tvMemberSince = findViewById(R.id.tvMemberSince);
        tvEarningsValue = findViewById(R.id.tvEarningsValue);
        btnUpdateProfile = findViewById(R.id.btnUpdateProfile);
        tvBtnUpdateText = findViewById(R.id.tvBtnUpdateText);

        fieldFullName = findViewById(R.id.fieldFullName);
        fieldEmail = findViewById(R.id.fieldEmail);
        fieldPhone = findViewById(R.id.fieldPhone);
        fieldAddress = findViewById(R.id.fieldAddress);
        fieldBankName = findViewById(R.id.fieldBankName);
        fieldIFSC = findViewById(R.id.fieldIFSC);
        fieldAccount = findViewById(R.id.fieldAccount);

        // Without a mobile number there is no key to read, so the fields stay empty and Save does
        // nothing because currentUser is never set.
        if (userMobile != null) {
            fetchUserData();
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        // The first click only reveals the editors; a click while they are visible saves instead
        // of toggling back.
        btnUpdateProfile.setOnClickListener(v -> {
            if (!isEditMode) {
                toggleEditMode();
            } else {
                updateProfileInFirebase();
            }
        });
    }

    private void fetchUserData() {
        // A single-value read fetches the node once, so later changes in the database do not
        // refresh this screen.
        mDatabase.child("users").child(userMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    currentUser = snapshot.getValue(User.class);
                    if (currentUser != null) {
                        updateUI(currentUser);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showToast("Failed to load profile");
            }
        });
    }

    private void updateUI(User user) {
        tvName.setText(user.fullName);
        tvMemberSince.setText(user.memberSince);
        // A missing or empty earnings value is shown as "₹ 0".
        tvEarningsValue.setText(user.totalEarnings != null && !user.totalEarnings.isEmpty() ? user.totalEarnings : "₹ 0");

        setupField(fieldFullName, getString(R.string.full_name), user.fullName, InputType.TYPE_CLASS_TEXT);
        setupField(fieldEmail, "Email Address", user.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // This editor is filled in, but its text is never read back on save, so the stored mobile
        // stays as loaded.
        setupField(fieldPhone, "Phone Number", user.mobile, InputType.TYPE_CLASS_PHONE);
        // setupField calls isEmpty on the value, so null strings here are turned into "" first.
        setupField(fieldAddress, "Address", user.address != null && !user.address.isEmpty() ? user.address : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setupField(fieldBankName, "Bank Name", user.bankName != null && !user.bankName.isEmpty() ? user.bankName : "", InputType.TYPE_CLASS_TEXT);
        setupField(fieldIFSC, "IFSC Code", user.ifscCode != null && !user.ifscCode.isEmpty() ? user.ifscCode : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        setupField(fieldAccount, "Account Number", user.accountNumber != null && !user.accountNumber.isEmpty() ? user.accountNumber : "", InputType.TYPE_CLASS_NUMBER);

        // If user is missing any attributes, switch to edit mode
        if (!user.isProfileComplete()) {
            showToast("Please fill in your missing profile details and click Save.");
            // The guard stops a second updateUI call from flipping an already open editor back to
            // view mode.
            if (!isEditMode) toggleEditMode();
        }
    }

    private void setupField(View view, String label, String value, int inputType) {
        TextView tvLabel = view.findViewById(R.id.tvLabel);
        TextView tvValue = view.findViewById(R.id.tvValue);
        EditText etValue = view.findViewById(R.id.etValue);
        ImageView ivEdit = view.findViewById(R.id.ivEdit);

        tvLabel.setText(label);
        // An empty value shows "Not Set" in view mode, while the editor gets the empty string so
        // the user starts from a blank field.
        tvValue.setText(value.isEmpty() ? "Not Set" : value);
        etValue.setText(value);
        etValue.setInputType(inputType);

        // The pencil icon toggles all seven fields at once; tapping it while editing returns to
        // view mode without saving, and the typed text stays in the editors.
        ivEdit.setOnClickListener(v -> toggleEditMode());
    }

    private void toggleEditMode() {
        // For example, going from false to true gives GONE for the value texts and VISIBLE for the
        // editors.
        isEditMode = !isEditMode;
        int valueVisibility = isEditMode ? View.GONE : View.VISIBLE;
        int etVisibility = isEditMode ? View.VISIBLE : View.GONE;

        setFieldEditMode(fieldFullName, valueVisibility, etVisibility);
        setFieldEditMode(fieldEmail, valueVisibility, etVisibility);
        setFieldEditMode(fieldPhone, valueVisibility, etVisibility);
        setFieldEditMode(fieldAddress, valueVisibility, etVisibility);
        setFieldEditMode(fieldBankName, valueVisibility, etVisibility);
        setFieldEditMode(fieldIFSC, valueVisibility, etVisibility);
        setFieldEditMode(fieldAccount, valueVisibility, etVisibility);

        if (tvBtnUpdateText != null) {
            tvBtnUpdateText.setText(isEditMode ? "Save Profile Changes 💾" : "Edit Profile Details ✏️");
        }
    }

    private void setFieldEditMode(View view, int valVis, int etVis) {
        view.findViewById(R.id.tvValue).setVisibility(valVis);
        view.findViewById(R.id.etValue).setVisibility(etVis);
    }

    private void updateProfileInFirebase() {
        if (currentUser == null) return;

        // currentUser is changed before validation, so after a rejected save it already holds the
        // edited values; the next save reads the editors again anyway.
        currentUser.fullName = ((EditText) fieldFullName.findViewById(R.id.etValue)).getText().toString().trim();
        currentUser.email = ((EditText) fieldEmail.findViewById(R.id.etValue)).getText().toString().trim();
        currentUser.address = ((EditText) fieldAddress.findViewById(R.id.etValue)).getText().toString().trim();
        currentUser.bankName = ((EditText) fieldBankName.findViewById(R.id.etValue)).getText().toString().trim();
        currentUser.ifscCode = ((EditText) fieldIFSC.findViewById(R.id.etValue)).getText().toString().trim();
        currentUser.accountNumber = ((EditText) fieldAccount.findViewById(R.id.etValue)).getText().toString().trim();

        // Only these six fields are checked; the phone number is not, since it is not copied from
        // its editor.
        if (TextUtils.isEmpty(currentUser.fullName) || TextUtils.isEmpty(currentUser.email) ||
                TextUtils.isEmpty(currentUser.address) || TextUtils.isEmpty(currentUser.bankName) ||
                TextUtils.isEmpty(currentUser.ifscCode) || TextUtils.isEmpty(currentUser.accountNumber)) {
            showToast("All profile & bank details are mandatory to fill!");
            return;
        }

        // setValue replaces the whole users/<mobile> node with currentUser's current fields.
        mDatabase.child("users").child(userMobile).setValue(currentUser)
                .addOnSuccessListener(aVoid -> {
                    showToast("Profile Updated Successfully!");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("userMobile", userMobile);
                    // CLEAR_TOP removes activities above an existing HomeActivity, and SINGLE_TOP
                    // delivers this intent to that instance instead of creating a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                })
                .addOnFailureListener(e -> showToast("Update failed: " + e.getMessage()));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
