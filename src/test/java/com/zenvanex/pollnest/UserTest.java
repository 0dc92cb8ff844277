/*
 * Plain JUnit checks of User with no Android runtime: the starting payment status by plan, profile
 * completion, and how generateReferralCode builds codes.
 */
package com.zenvanex.pollnest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest {

    @Test
    public void newMemberStartsPendingOnPaidPlanWithIncompleteProfile() {
        User user = new User("Asha Rao", "asha@example.com", "9876543210", "secret", "January 2026", "₹ 0", "Paid", "123456789012");
        assertEquals("pending", user.paymentStatus);
        // A Free plan starts approved, where the Paid one starts pending.
        assertEquals("approved", new User("Asha Rao", "", "9876543210", "", "", "₹ 0", "Free", "").paymentStatus);
        assertEquals(33, user.getProfileCompletionPercentage());

        user.address = "12 MG Road";
        user.bankName = "State Bank";
        user.ifscCode = "SBIN0001234";
        // An account number made only of spaces still counts as missing.
        user.accountNumber = "   ";
        assertFalse(user.isProfileComplete());
        user.accountNumber = "001122334455";
        assertTrue(user.isProfileComplete());
    }

    @Test
    public void referralCodeTakesFourLettersOfNameAndLastFourDigits() {
        assertEquals("ASHA3210", User.generateReferralCode("Asha Rao", "9876543210"));
        // Spaces are dropped, and a name with fewer than four letters gives all of them; a blank
        // name falls back to POLL.
        assertEquals("ALB3210", User.generateReferralCode(" Al B ", "9876543210"));
        assertEquals("POLL3210", User.generateReferralCode("  ", "9876543210"));
        assertEquals("ASHA2026", User.generateReferralCode("Asha", "12"));
    }
}
