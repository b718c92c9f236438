package com.adyen.library.callbacks;

/**
 * Stored by the library; no referral callback is made.
 */
public interface ReferralListener {
}
