package com.android.vending.billing;

/** Test-only switch of the billing stand-in: makes a subscription owned, or the store unpaid again. */
public final class PaidBilling {
    private PaidBilling() {}

    public static void own(String productId) {
        UnpaidBillingService.ownedProductId = productId;
    }
}
