package com.zalretro.little_elephant.util;

import android.content.Context;

import com.zalretro.little_elephant.R;

/**
 * Turns the integer "code" of a socket reply into the text shown to the user (login, logout,
 * bind, unbind, bind list, permission request replies).
 *
 * Codes: 0 and 200 success; 1001 login expired (ClientHandler also sends the user to Login);
 * 2001 account not found; 2002 wrong account or password; 2003 account already registered;
 * 2000 unknown request; 2004 wrong verification code; 2005 device bound to another account;
 * 2006 device not bound to this account; 2007 device not bound; 2008 a needed field is empty;
 * 2009 email or phone used by another account; 2017 permission already granted; 2018 permission
 * request already sent; 2019 permission request refused. Any other code gives
 * "Request failed (code N)".
 */
public class CauseUtils {

    public static String getCauseStr(int code) {
        Context context = BaseUtils.getContext();
        switch (code) {
            case 0:
            case 200:
                return context.getString(R.string.operation_succeeded);
            case 1001:
                return context.getString(R.string.cause_token_invalid);
            case 2000:
                return context.getString(R.string.cause_unknown_request);
            case 2001:
                return context.getString(R.string.cause_account_not_exist);
            case 2002:
                return context.getString(R.string.cause_password_error);
            case 2003:
                return context.getString(R.string.cause_account_exist);
            case 2004:
                return context.getString(R.string.cause_code_error);
            case 2005:
                return context.getString(R.string.cause_device_bound_other);
            case 2006:
                return context.getString(R.string.cause_device_not_yours);
            case 2007:
                return context.getString(R.string.cause_device_not_bound);
            case 2008:
                return context.getString(R.string.txt_inputparameters);
            case 2009:
                return context.getString(R.string.cause_contact_in_use);
            case 2017:
                return context.getString(R.string.cause_permission_granted);
            case 2018:
                return context.getString(R.string.authorize_tip2);
            case 2019:
                return context.getString(R.string.authorize_tip3);
            default:
                return context.getString(R.string.cause_unknown, code);
        }
    }
}
