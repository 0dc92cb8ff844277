/*
 * Holds one user record as public fields that Firebase maps to and from the database, plus helpers
 * for profile completeness and referral codes. The full constructor fills the registration fields
 * and sets defaults for every other field. SurveysActivity later reads and rewrites totalEarnings,
 * surveysCompleted and surveysAvailable.
 */
package com.zenvanex.pollnest;

public class User {
    public String fullName;
    public String email;
    public String mobile;
    public String password;
    public String memberSince;
    /**
     * Stored as text such as "₹ 112.50"; SurveysActivity strips all but digits and dots before
     * adding to it.
     */
    public String totalEarnings;
    public String planType;
    public String transactionId;
    public String paymentStatus; // "pending", "approved" or "rejected"

    public String referralCode;

    // Profile Information for Disbursements
    public String address;
    public String bankName;
    public String ifscCode;
    public String accountNumber;
    public String upiId;
    public String refundStatus;
    public String accountStatus;
    
    // Survey tracking
    public int surveysCompleted;
    public int surveysAvailable;
    public String userRating;

    public User() {
        // Required default constructor for Firebase
    }

    public User(String fullName, String email, String mobile, String password, String memberSince, String totalEarnings, String planType, String transactionId) {
        this.fullName = fullName;
        this.email = email;
        this.mobile = mobile;
        this.password = password;
        this.memberSince = memberSince;
        this.totalEarnings = totalEarnings;
        this.planType = planType;
        this.transactionId = transactionId;
        // The match is exact and case-sensitive: "Paid" gives pending, while "paid" or null give
        // approved.
        this.paymentStatus = "Paid".equals(planType) ? "pending" : "approved"; // Non-paid plans are approved immediately
        
        // Auto-generate Referral Code
        this.referralCode = generateReferralCode(fullName, mobile);

        // Initialize Disbursement details
        this.address = "";
        this.bankName = "";
        this.ifscCode = "";
        this.accountNumber = "";
        this.upiId = "";
        this.refundStatus = "none";
        this.accountStatus = "active";
        
        // Initialize survey defaults
        this.surveysCompleted = 0;
        this.surveysAvailable = 10; // Default available surveys
        this.userRating = "5.0";
    }

    /**
     * Calculates profile completeness score out of 100%
     */
    public int getProfileCompletionPercentage() {
        int totalFields = 6; // fullName, email, address, bankName, ifscCode, accountNumber
        int filledFields = 0;

        if (fullName != null && !fullName.trim().isEmpty()) filledFields++;
        if (email != null && !email.trim().isEmpty()) filledFields++;
        if (address != null && !address.trim().isEmpty()) filledFields++;
        if (bankName != null && !bankName.trim().isEmpty()) filledFields++;
        if (ifscCode != null && !ifscCode.trim().isEmpty()) filledFields++;
        if (accountNumber != null && !accountNumber.trim().isEmpty()) filledFields++;

        // Integer division rounds down: 5 of 6 filled gives 500 / 6 = 83, so only all six filled
        // reaches 100, which is what isProfileComplete requires.
        return (filledFields * 100) / totalFields;
    }

    public boolean isProfileComplete() {
        return getProfileCompletionPercentage() >= 100;
    }

    /**
     * Whitespace is removed and the name upper-cased before taking up to four letters, e.g. "ab cd
     * ef" with "0123456789" gives "ABCD6789", and "Al" gives "AL" plus the digits. Missing names
     * and numbers shorter than four characters fall back to fixed parts.
     */
    public static String generateReferralCode(String fullName, String mobile) {
        String name = (fullName != null && !fullName.trim().isEmpty()) ?
                fullName.trim().replaceAll("\\s+", "").toUpperCase() : "POLL";
        if (name.length() > 4) {
            name = name.substring(0, 4);
        }
        String mobPart = (mobile != null && mobile.length() >= 4) ?
                mobile.substring(mobile.length() - 4) : "2026";
        return name + mobPart;
    }
}
