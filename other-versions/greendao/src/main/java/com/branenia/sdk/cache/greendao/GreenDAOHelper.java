/*
 * Picks the greenDAO helper that matches a model class by checking the class against a fixed list
 * of twenty-two model types, grouped as capital markets, corporate payments and retail banking.
 * The lookup is one static call, the class keeps no state, and each call creates a fresh helper
 * typed as IGreenDAOHelper. A class outside the list fails fast with an unchecked exception.
 */
package com.branenia.sdk.cache.greendao;

import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsActivity;
import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsContact;
import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsContentService;
import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsLogin;
import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsOrder;
import com.branenia.sdk.citi_mobile_challenge.models.CapitalMarketsRevenue;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsAccount;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsBeneficiary;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsCrossBorderFxBooking;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsCrossBorderFxPayment;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsCrossBorderFxQuote;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsLogin;
import com.branenia.sdk.citi_mobile_challenge.models.CorporatePaymentsPayment;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingAccount;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingAccountBalance;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingAccountFundTransfer;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingAccountTransaction;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingForeignCurrency;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingLocation;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingLogin;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingPayee;
import com.branenia.sdk.citi_mobile_challenge.models.RetailBankingPayeeType;

/**
 * Holds no fields, so the static factory below is the class's whole behavior and can be called
 * from any thread without setup.
 */
final class GreenDAOHelper {
    // Returns a new greenDAO helper for the given model class.
    public static IGreenDAOHelper getInstance(Class<?> clazz) {
        // Comparisons use ==, so only the exact Class object matches: a subclass of a listed model
        // matches no branch and ends in the exception below. Since each listed class is distinct,
        // at most one branch can match and the order of the checks does not change the result. A
        // null argument equals none of them and also reaches the exception.
        if (clazz == CapitalMarketsActivity.class) {
            // Each branch builds a new helper on every call with nothing cached, so two calls for
            // the same model class return two separate objects.
            return new CapitalMarketsActivityHelper();
        } else if (clazz == CapitalMarketsContact.class) {
            return new CapitalMarketsContactHelper();
        } else if (clazz == CapitalMarketsContentService.class) {
            return new CapitalMarketsContentServiceHelper();
        } else if (clazz == CapitalMarketsLogin.class) {
            return new CapitalMarketsLoginHelper();
        } else if (clazz == CapitalMarketsOrder.class) {
            return new CapitalMarketsOrderHelper();
        } else if (clazz == CapitalMarketsRevenue.class) {
            return new CapitalMarketsRevenueHelper();
        } else if (clazz == CorporatePaymentsAccount.class) {
            return new CorporatePaymentsAccountHelper();
        } else if (clazz == CorporatePaymentsBeneficiary.class) {
            return new CorporatePaymentsBeneficiaryHelper();
        } else if (clazz == CorporatePaymentsCrossBorderFxBooking.class) {
            return new CorporatePaymentsCrossBorderFxBookingHelper();
        } else if (clazz == CorporatePaymentsCrossBorderFxPayment.class) {
            return new CorporatePaymentsCrossBorderFxPaymentHelper();
        } else if (clazz == CorporatePaymentsCrossBorderFxQuote.class) {
            return new CorporatePaymentsCrossBorderFxQuoteHelper();
        } else if (clazz == CorporatePaymentsLogin.class) {
            // The three Login models are separate types, so each gets its own helper. For example,
            // CorporatePaymentsLogin.class reaches this branch, not the capital markets or retail
            // banking Login branches.
            return new CorporatePaymentsLoginHelper();
        } else if (clazz == CorporatePaymentsPayment.class) {
            return new CorporatePaymentsPaymentHelper();
        } else if (clazz == RetailBankingAccount.class) {
            return new RetailBankingAccountHelper();
        } else if (clazz == RetailBankingAccountBalance.class) {
            return new RetailBankingAccountBalanceHelper();
        } else if (clazz == RetailBankingAccountFundTransfer.class) {
            return new RetailBankingAccountFundTransferHelper();
        } else if (clazz == RetailBankingAccountTransaction.class) {
            return new RetailBankingAccountTransactionHelper();
        } else if (clazz == RetailBankingForeignCurrency.class) {
            return new RetailBankingForeignCurrencyHelper();
        } else if (clazz == RetailBankingLocation.class) {
            return new RetailBankingLocationHelper();
        } else if (clazz == RetailBankingLogin.class) {
            return new RetailBankingLoginHelper();
        } else if (clazz == RetailBankingPayee.class) {
            return new RetailBankingPayeeHelper();
        } else if (clazz == RetailBankingPayeeType.class) {
            return new RetailBankingPayeeTypeHelper();
        } else {
            // Any model without a branch here reaches this line, including a newly added model
            // type, so every new model needs its own branch for this lookup to succeed.
            throw new IllegalStateException("Unknown class");
        }
    }
}
