// Stand-in for the Play Billing library's Purchase (a billing service, not rebuilt here).
package com.android.billingclient.api;

public class Purchase {
}
