/*
 * Turns a transaction result into a numeric code for the POS app and then into a localized
 * message. A caller passes a StateMessageResult to stateMessageResultToCode or
 * stateMessageResultToCodeMoto, which combine the tender state with a number that Util.extractInt
 * pulls from the message text. The caller then passes that code, the same result and an Android
 * Context to the matching CodeToString method. The string methods switch on the tender state
 * again, so a code is translated only under the state it came from; anything unmatched returns the
 * raw message. stateToString maps any TenderStates value, null included, to a display label. All
 * methods are static and share only the logging tag.
 */
package com.adyen.library.util;

import android.content.Context;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.library.R;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;

/**
 * Abstract class for translating the transaction messages into error codes and
 * human readable strings.
 */
public abstract class MessageResolver {
    /**
     * Log tag passed to LogDiagnose when the DECLINED fallback throws; built from the simple class
     * name, so renaming the class changes the tag.
     */
    private static final String tag = "adyen-lib-" + MessageResolver.class.getSimpleName();

    /**
     * Takes message and matches it to error code which is meant for use by POS
     * app
     *
     * @param stateMessageResult to convert
     * @return The error code, or -1 when the state has no code
     */
    public static Integer stateMessageResultToCode(StateMessageResult stateMessageResult) {
        // Starts at -1 and keeps it for every tender state without a case below, and also when the
        // DECLINED fallback throws, so -1 is the "no code" result.
        int code = -1;
        // Switching on an enum dereferences it, so a null tender state throws NullPointerException
        // here; callers must supply a result whose state is set.
        switch (stateMessageResult.getTenderStates()) {
            case CANCELLED:
                // The number is read from the free-text message, not from a dedicated field, so
                // the mapping depends on the message starting or containing that number in the
                // form Util.extractInt recognises.
                int messageCode = Util.extractInt(stateMessageResult.getMessage());

                // Each known message number maps to one code in the 30000 range, e.g. a CANCELLED
                // message carrying 104 yields 30002 and one carrying 101 yields 30000; the order
                // of the cases has no effect.
                switch (messageCode) {
                    case 104:
                        code = 30002;
                        break;
                    case 101:
                        code = 30000;
                        break;
                    case 102:
                        code = 30001;
                        break;
                    case 106:
                        code = 30003;
                        break;
                    case 103:
                        code = 30004;
                        break;
                    case 105:
                        code = 30005;
                        break;
                    case 107:
                        code = 30006;
                        break;
                    case 108:
                        code = 30007;
                        break;
                    case 200:
                        code = 30008;
                        break;
                    case 201:
                        code = 30009;
                        break;
                    case 202:
                        code = 30010;
                        break;
                    default:
                        // Any other number, including whatever Util.extractInt returns when no
                        // number is found, lands in the 30999 catch-all. The string method has no
                        // text for 30999, so such messages are shown raw.
                        code = 30999;
                }
                break;
            case ERROR:

                // messageCode was declared in the CANCELLED case but is in scope for the whole
                // switch block; this assignment gives it a value on the ERROR path, which never
                // ran the earlier declaration's initializer.
                messageCode = Util.extractInt(stateMessageResult.getMessage());

                // Message numbers 501 to 513 map to 20001 to 20013, i.e. the number plus 19500:
                // 507 gives 20007. The remaining cases do not follow that offset.
                switch (messageCode) {
                    case 501:
                        code = 20001;
                        break;
                    case 502:
                        code = 20002;
                        break;
                    case 503:
                        code = 20003;
                        break;
                    case 504:
                        code = 20004;
                        break;
                    case 505:
                        code = 20005;
                        break;
                    case 506:
                        code = 20006;
                        break;
                    case 507:
                        code = 20007;
                        break;
                    case 508:
                        code = 20008;
                        break;
                    case 509:
                        code = 20009;
                        break;
                    case 510:
                        code = 20010;
                        break;
                    case 511:
                        code = 20011;
                        break;
                    case 512:
                        code = 20012;
                        break;
                    case 513:
                        code = 20013;
                        break;
                    // These cases reuse message numbers that CANCELLED also maps, so the tender
                    // state decides the meaning. 200 gives 30008 under CANCELLED but 600 here, and
                    // 103 gives 30004 there but 700 here.
                    case 105:
                        code = 20014;
                        break;
                    case 200:
                        code = 600;
                        break;
                    case 201:
                        code = 601;
                        break;
                    case 103:
                        code = 700;
                        break;
                    case 202:
                        code = 701;
                        break;
                    default:
                        // Unrecognised or missing numbers yield 20999, which
                        // stateMessageResultCodeToString does not translate, so the raw message
                        // text is returned for them.
                        code = 20999;
                }

                break;
            case DECLINED:
                messageCode = Util.extractInt(stateMessageResult.getMessage());

                // Only this branch treats -1 from Util.extractInt as "no number found" and
                // switches to the acquirer result code; CANCELLED and ERROR send -1 to their
                // catch-all codes instead.
                if (messageCode != -1) {
                    switch (messageCode) {
                        case 102:
                            code = 31000;
                            break;
                        case 905:
                            code = 31001;
                            break;
                        case 105:
                            code = 31002;
                            break;
                        default:
                            // A number is present but unknown, e.g. 999, gives 31999, the same
                            // code as an UNKNOWN result code in the fallback below.
                            code = 31999;
                    }
                } else {
                    // no code in the message: fall back on the acquirer result code
                    try {
                        // Replacing a null result code with UNKNOWN keeps the enum switch below
                        // from throwing on null and routes such results to 31999.
                        PosResultCode resultCode = (stateMessageResult.getResultCode() == null) ? PosResultCode.UNKNOWN
                                : stateMessageResult.getResultCode();
                        // Each acquirer result maps to a fixed 310xx code, e.g. NOT_ENOUGH_BALANCE
                        // gives 31013 and PIN_TRIES_EXCEEDED gives 31019. The numbering is not
                        // contiguous: no branch here yields 31012 or 31015.
                        switch (resultCode) {
                            case DECLINED:
                                code = 31003;
                                break;
                            case REFERRAL:
                                code = 31004;
                                break;
                            case ERROR:
                                code = 31005;
                                break;
                            case BLOCK_CARD:
                                code = 31006;
                                break;
                            case CARD_EXPIRED:
                                code = 31007;
                                break;
                            case INVALID_AMOUNT:
                                code = 31008;
                                break;
                            case INVALID_CARD:
                                code = 31009;
                                break;
                            case ISSUER_UNAVAILABLE:
                                code = 31010;
                                break;
                            case NOT_SUPPORTED:
                                code = 31011;
                                break;
                            case NOT_ENOUGH_BALANCE:
                                code = 31013;
                                break;
                            case PENDING:
                                code = 31014;
                                break;
                            case CANCELLED:
                                code = 31016;
                                break;
                            case SHOPPER_CANCELLED:
                                code = 31017;
                                break;
                            case INVALID_PIN:
                                code = 31018;
                                break;
                            case PIN_TRIES_EXCEEDED:
                                code = 31019;
                                break;
                            case PIN_VALIDATION_NOT_POSSIBLE:
                                code = 31020;
                                break;
                            case UNKNOWN:
                                // UNKNOWN and any other result code share 31999, so callers cannot
                                // tell an unknown acquirer result from an unknown message number.
                                code = 31999;
                                break;
                            default:
                                code = 31999;
                                break;
                        }
                    } catch (Exception ex) {
                        // Any exception thrown while reading or mapping the result code is logged
                        // and swallowed; code stays at -1 and the method still returns normally.
                        LogDiagnose.e(tag, "", ex, true);
                    }
                }
                break;
            case APPROVED:
                // APPROVED ignores the message text entirely and always gives 0.
                code = 0;
                break;
            // All other tender states, such as intermediate ones, fall through with code still -1.
            default:
        }

        // The int is autoboxed on return, so the Integer result is never null even though the
        // return type allows it.
        return code;
    }

    /**
     * Takes message and matches it to some human readable
     *
     * @return Some string meant to be readable by human.
     */
    public static String stateMessageResultCodeToString(int code, Context context,
            StateMessageResult stateMessageResult) {
        // The raw message is the fallback for every code or state with no matching string below.
        String message = stateMessageResult.getMessage();

        // Switching on the state as well as the code means a code is only translated under the
        // state that produced it: passing 30002 with an ERROR result returns the raw message, not
        // the merchant-cancelled text.
        switch (stateMessageResult.getTenderStates()) {
            case CANCELLED:
                // No default branch: 30999 and any unlisted code leave the raw message. Context is
                // only used when a case matches.
                switch (code) {
                    case 30002:
                        message = context.getString(R.string.transaction_state_cancelled_merchant);
                        break;
                    case 30000:
                        message = context.getString(R.string.transaction_state_cancelled_shopper_selection);
                        break;
                    case 30001:
                        message = context.getString(R.string.transaction_state_cancelled_shopper_pin_entry);
                        break;
                    case 30003:
                        message = context.getString(R.string.transaction_state_cancelled_device_timeout_card_entry);
                        break;
                    case 30004:
                        message = context.getString(R.string.transaction_state_cancelled_failed_print_receipt);
                        break;
                    case 30005:
                        message = context.getString(R.string.transaction_state_cancelled_merchant_signature_disapproved);
                        break;
                    case 30006:
                        message = context.getString(R.string.transaction_state_cancelled_card_removed);
                        break;
                    case 30007:
                        message = context.getString(R.string.transaction_state_cancelled_shopper);
                        break;
                    case 30008:
                        message = context.getString(R.string.transaction_state_cancelled_emv_error);
                        break;
                    case 30009:
                        message = context.getString(R.string.transaction_state_cancelled_sapi_error);
                        break;
                    case 30010:
                        message = context.getString(R.string.transaction_state_cancelled_additional_data_retrieval_error);
                        break;
                }
                break;
            case ERROR:
                // Covers 20001 to 20014 plus the out-of-range codes 600, 601, 700 and 701 that
                // stateMessageResultToCode produces for ERROR; 20999 keeps the raw message.
                switch (code) {
                    case 20001:
                        message = context.getString(R.string.transaction_state_error_invalid_transaction_type);
                        break;
                    case 20002:
                        message = context.getString(R.string.transaction_state_error_cashback_not_supported);
                        break;
                    case 20003:
                        message = context.getString(R.string.transaction_state_error_no_printer);
                        break;
                    case 20004:
                        message = context.getString(R.string.transaction_state_error_invalid_currency_code);
                        break;
                    case 20005:
                        message = context.getString(R.string.transaction_state_error_currency_not_supported);
                        break;
                    case 20006:
                        message = context.getString(R.string.transaction_state_error_amount_too_low);
                        break;
                    case 20007:
                        message = context.getString(R.string.transaction_state_error_ask_gratuity_not_allowed);
                        break;
                    case 20008:
                        message = context.getString(R.string.transaction_state_error_manual_keyed_entry_not_allowed);
                        break;
                    case 20009:
                        message = context
                                .getString(R.string.transaction_state_error_amount_gratuity_currencies_not_the_same);
                        break;
                    case 20010:
                        message = context.getString(R.string.transaction_state_error_gratuity_too_low);
                        break;
                    case 20011:
                        message = context.getString(R.string.transaction_state_error_gratuity_too_high);
                        break;
                    case 20012:
                        message = context.getString(R.string.transaction_state_error_invalid_date);
                        break;
                    case 20013:
                        message = context.getString(R.string.transaction_state_error_adjust_date_not_allowed);
                        break;
                    case 20014:
                        message = context.getString(R.string.transaction_state_error_merchant);
                        break;
                    case 600:
                        message = context.getString(R.string.transaction_state_error_device_emv_error);
                        break;
                    case 601:
                        message = context.getString(R.string.transaction_state_error_device_sapi_error);
                        break;
                    case 700:
                        message = context.getString(R.string.transaction_state_error_device_print_receipt_failed);
                        break;
                    case 701:
                        message = context.getString(R.string.transaction_state_error_psp_validate_error);
                        break;
                }
                break;
            case DECLINED:
                // Lists every code the DECLINED mapping can produce except 31999, plus 31012 and
                // 31015, which stateMessageResultToCode has no branch for.
                switch (code) {
                    case 31000:
                        message = context
                                .getString(R.string.transaction_state_declined_psp_could_not_determine_variant);
                        break;
                    case 31001:
                        message = context
                                .getString(R.string.transaction_state_declined_psp_does_not_support_payment_details);
                        break;
                    case 31002:
                        message = context.getString(R.string.transaction_state_declined_device_signature_failed);
                        break;
                    case 31003:
                        message = context.getString(R.string.transaction_state_declined_acquirer);
                        break;
                    case 31004:
                        message = context.getString(R.string.transaction_state_declined_acquirer_referral);
                        break;
                    case 31005:
                        message = context.getString(R.string.transaction_state_declined_acquirer_error);
                        break;
                    case 31006:
                        message = context.getString(R.string.transaction_state_declined_acquirer_block_card);
                        break;
                    case 31007:
                        message = context.getString(R.string.transaction_state_declined_acquirer_card_expired);
                        break;
                    case 31008:
                        message = context.getString(R.string.transaction_state_declined_acquirer_invalid_amount);
                        break;
                    case 31009:
                        message = context.getString(R.string.transaction_state_declined_acquirer_invalid_card);
                        break;
                    case 31010:
                        message = context.getString(R.string.transaction_state_declined_acquirer_issuer_unavailable);
                        break;
                    case 31011:
                        message = context.getString(R.string.transaction_state_declined_acquirer_not_supported);
                        break;
                    case 31012:
                        message = context.getString(R.string.transaction_state_declined_acquirer_not_3d_authenticated);
                        break;
                    case 31013:
                        message = context.getString(R.string.transaction_state_declined_acquirer_not_enough_balance);
                        break;
                    case 31014:
                        message = context.getString(R.string.transaction_state_declined_acquirer_pending);
                        break;
                    case 31015:
                        message = context.getString(R.string.transaction_state_declined_acquirer_fraud);
                        break;
                    case 31016:
                        message = context.getString(R.string.transaction_state_declined_acquirer_cancelled);
                        break;
                    case 31017:
                        message = context.getString(R.string.transaction_state_declined_acquirer_shopper_cancelled);
                        break;
                    case 31018:
                        message = context.getString(R.string.transaction_state_declined_acquirer_invalid_pin);
                        break;
                    case 31019:
                        message = context.getString(R.string.transaction_state_declined_acquirer_pin_tries_exceed);
                        break;
                    case 31020:
                        message = context.getString(R.string.transaction_state_declined_acquirer_pin_validation_not_possible);
                        break;
                }
                break;
            case APPROVED:
                // Only code 0 gets the approved text; any other code under APPROVED keeps the raw
                // message.
                switch (code) {
                    case 0:
                        message = context.getString(R.string.transaction_state_approved);
                        break;
                }
                break;
        }

        // Returns either a localized resource string or the result's message exactly as getMessage
        // returned it.
        return message;
    }

    /**
     * Takes a MOTO message and matches it to error code which is meant for use
     * by POS app
     *
     * @param stateMessageResult to convert
     * @return The error code, or -1 when the state has no code
     */
    public static Integer stateMessageResultToCodeMoto(StateMessageResult stateMessageResult) {
        // As in stateMessageResultToCode, -1 means the state has no code; here only DECLINED and
        // APPROVED assign one.
        int code = -1;
        switch (stateMessageResult.getTenderStates()) {
            case DECLINED:
                // A null tender state throws NullPointerException at the switch above before this
                // line is reached.
                int messageCode = Util.extractInt(stateMessageResult.getMessage());

                // Known numbers map to 41000 plus the number, e.g. 128 gives 41128 and 905 gives
                // 41905. Unlike the non-MOTO DECLINED branch, there is no fallback to the acquirer
                // result code.
                switch (messageCode) {
                    case 101:
                        code = 41101;
                        break;
                    case 103:
                        code = 41103;
                        break;
                    case 107:
                        code = 41107;
                        break;
                    case 128:
                        code = 41128;
                        break;
                    case 905:
                        code = 41905;
                        break;
                    default:
                        // Any other value, including the result of a message with no number,
                        // yields 41999, which stateMessageResultCodeToStringMoto leaves as the raw
                        // message.
                        code = 41999;
                }
                break;
            case APPROVED:
                // APPROVED gives 0, matching the non-MOTO method, so both string methods can share
                // the approved text.
                code = 0;
                break;
        }

        // States other than DECLINED and APPROVED, including CANCELLED and ERROR, return -1 here.
        return code;
    }

    /**
     * Takes a MOTO message and matches it to some human readable
     *
     * @return Some string meant to be readable by human.
     */
    public static String stateMessageResultCodeToStringMoto(int code, Context context,
            StateMessageResult stateMessageResult) {
        // Default to the raw message so that unknown codes and other states still return text.
        String message = stateMessageResult.getMessage();

        switch (stateMessageResult.getTenderStates()) {
            case DECLINED:
                // Only the five codes produced by stateMessageResultToCodeMoto are translated, and
                // only when the state is DECLINED; 41999 is returned as the raw message.
                switch (code) {
                    case 41101:
                        message = context
                                .getString(R.string.transaction_state_refused_moto_InvalidCardNumber);
                        break;
                    case 41103:
                        message = context
                                .getString(R.string.transaction_state_refused_moto_CVCisNotTheRightLength);
                        break;
                    case 41107:
                        message = context
                                .getString(R.string.transaction_state_refused_moto_RecurringNotEnabled);
                        break;
                    case 41128:
                        message = context
                                .getString(R.string.transaction_state_refused_moto_CardHolderNameMissing);
                        break;
                    case 41905:
                        message = context
                                .getString(R.string.transaction_state_refused_moto_PaymentDetailsAreNotSupported);
                        break;
                }
                break;
            case APPROVED:
                // Same approved string as stateMessageResultCodeToString, applied only to code 0.
                switch (code) {
                    case 0:
                        message = context.getString(R.string.transaction_state_approved);
                        break;
                }
                break;
        }

        return message;
    }

    /**
     * Translates enum value to string that should be readable by human.
     */
    public static String stateToString(TenderStates state, Context context) {
        // Every path below assigns this, so the initial null is never returned.
        String toString = null;

        // Unlike the code methods, a null state is handled here and yields a dedicated label
        // rather than an exception.
        if (state == null) {
            toString = context.getString(R.string.transaction_state_missing);
        } else {
            // Each listed state maps to its own string resource; the order of cases has no effect
            // on the result.
            switch (state) {
                case TENDER_CREATED:
                    toString = context.getString(R.string.transaction_state_created);
                    break;
                case INITIAL:
                    toString = context.getString(R.string.transaction_state_initial);
                    break;
                case ACKNOWLEDGED:
                    toString = context.getString(R.string.transaction_state_acknowledge);
                    break;
                case PROVIDE_CARD_DETAILS:
                    toString = context.getString(R.string.transaction_state_provide_card_details);
                    break;
                case CARD_DETAILS_PROVIDED:
                    toString = context.getString(R.string.transaction_state_card_details_provided);
                    break;
                case PROCESSING_TENDER:
                    toString = context.getString(R.string.transaction_state_processing);
                    break;
                case CHECK_SIGNATURE:
                    toString = context.getString(R.string.transaction_state_check_signature);
                    break;
                case SIGNATURE_CHECKED:
                    toString = context.getString(R.string.transaction_state_signature_checked);
                    break;
                case REFERRAL:
                    toString = context.getString(R.string.transaction_state_referral);
                    break;
                case REFERRAL_CHECKED:
                    toString = context.getString(R.string.transaction_state_referral_checked);
                    break;
                case PRINT_RECEIPT:
                    toString = context.getString(R.string.transaction_state_print_receipt);
                    break;
                case RECEIPT_PRINTED:
                    toString = context.getString(R.string.transaction_state_receipt_printed);
                    break;
                case ADDITIONAL_DATA_AVAILABLE:
                    toString = context.getString(R.string.transaction_state_additional_data_available);
                    break;
                case APPROVED:
                    toString = context.getString(R.string.transaction_state_approved);
                    break;
                case DECLINED:
                    toString = context.getString(R.string.transaction_state_declined);
                    break;
                case CANCELLED:
                    toString = context.getString(R.string.transaction_state_cancelled);
                    break;
                case ERROR:
                    toString = context.getString(R.string.transaction_state_error);
                    break;

                // These states are listed after the terminal ones but are handled the same way,
                // one resource per state.
                case CARD_INSERTED:
                    toString = context.getString(R.string.transaction_state_card_inserted);
                    break;
                case APPLICATION_SELECTED:
                    toString = context.getString(R.string.transaction_state_application_selected);
                    break;
                case ASK_GRATUITY:
                    toString = context.getString(R.string.transaction_state_ask_gratuity);
                    break;
                case CARD_SWIPED:
                    toString = context.getString(R.string.transaction_state_card_swiped);
                    break;
                case GRATUITY_ENTERED:
                    toString = context.getString(R.string.transaction_state_gratuity_entered);
                    break;
                case PIN_DIGIT_ENTERED:
                    toString = context.getString(R.string.transaction_state_pin_digit_entered);
                    break;
                case PIN_ENTERED:
                    toString = context.getString(R.string.transaction_state_pin_entered);
                    break;
                case WAIT_FOR_AMOUNT_ADJUSTMENT:
                    toString = context.getString(R.string.transaction_state_wait_for_amount_adjustment);
                    break;
                case WAIT_FOR_APP_SELECTION:
                    toString = context.getString(R.string.transaction_state_wait_for_app_selection);
                    break;
                case WAIT_FOR_PIN:
                    toString = context.getString(R.string.transaction_state_wait_for_pin);
                    break;
                case ASK_DCC:
                    toString = context.getString(R.string.transaction_state_ask_dcc);
                    break;
                case DCC_ACCEPTED:
                    toString = context.getString(R.string.transaction_state_dcc_accepted);
                    break;
                case DCC_REJECTED:
                    toString = context.getString(R.string.transaction_state_dcc_rejected);
                    break;

                default:
                    // Any state without a resource, such as a value added to TenderStates later,
                    // falls back to its enum constant name, so the method still returns text but
                    // it is not localized.
                    toString = state.name();
            }
        }
        // Returns a localized label for listed states, the missing-state label for null, or the
        // raw enum name otherwise.
        return toString;
    }

}
