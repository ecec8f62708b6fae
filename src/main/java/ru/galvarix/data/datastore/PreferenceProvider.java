package ru.galvarix.data.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.data.InfoScreen;
import ru.galvarix.domain.data.Session;

@SuppressWarnings("unused")
public class PreferenceProvider {

    public static final String SMS_NUMBER = "SMS_NUMBER";
    public static final String REMEMBER_ME = "REMEMBER_ME";
    public static final String BRALATRO_ENABLED = "BRALATRO_ENABLED";
    public static final String APN_AUTH = "BRALATRO_ENABLED";
    public static final String INFO_SCREEN_VISITED = "INFO_SCREEN_VISITED";
    public static final String BRALATRO_PERM_ASKED = "METRICEL_PERM_ASKED";
    public static final String ACCOUNT_LOGIN = "ACCOUNT_LOGIN";
    public static final String ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";

    public static final String ACCOUNT_LOGIN_CACHED = "ACCOUNT_LOGIN_CACHED";
    public static final String ACCOUNT_PASSWORD_CACHED = "ACCOUNT_PASSWORD_CACHED";

    private static final String BRANCH_CODE = "selected_branch_code";
    private static final String BRANCH_SET = "selected_branch_was_set";

    public static final String APP_RATE_DIALOG_SHOWED = "APP_RATE_DIALOG_SHOWED";

    public static final String SESSION_ID = "SESSION_ID";
    public static final String SESSION_BRANCH = "SESSION_BRANCH";

    public static final String PG_STATUS = "PG_STATUS";
    public static final String ZG_STATUS = "ZG_STATUS";

    public enum State {ACTIVE, PAUSED, CANCELED}

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public static boolean isInfoScreenVisited(InfoScreen info, Context context) {
        return getPreferences(context).getBoolean(INFO_SCREEN_VISITED + info.getName(), false);
    }

    public static void setInfoScreenVisisted(InfoScreen info, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(INFO_SCREEN_VISITED + info.getName(), true);
        editor.commit();
    }

    public static boolean isAPNAuth(Context context) {
        return getPreferences(context).getBoolean(BRALATRO_ENABLED, false);
    }

    public static void setAPNAuth(boolean isApnLog, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(BRALATRO_ENABLED, isApnLog);
        editor.commit();
    }

    public static boolean isRememberMeOn(Context context) {
        return getPreferences(context).getBoolean(REMEMBER_ME, false);
    }

    public static void setRememberMe(boolean isEnabled, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(REMEMBER_ME, isEnabled);
        editor.commit();
    }

    public static void removeSession(Context context) {
        setSession(Session.NO_SESSION, context);
    }

    public static void setSession(Session session, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(SESSION_ID, session.getId());
        editor.putString(SESSION_BRANCH, session.getBranch());
        editor.apply();
    }

    public static Session getSession(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String id = preferences.getString(SESSION_ID, "");
        String branch = preferences.getString(SESSION_BRANCH, "");
        Session session;
        if (id.length() == 0 && branch.length() == 0){
            session = Session.NO_SESSION;
        } else {
            session = new Session(id, branch);
        }
        return session;
    }

    public static void setSMSNumber(String number, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(SMS_NUMBER, number);
        editor.apply();
    }

    public static void setZGServiceStatus(int status, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(ZG_STATUS, status);
        editor.apply();
    }

    public static void setPGServiceStatus(int status, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(PG_STATUS, status);
        editor.apply();
    }

    public static State getZGServiceStatus(Context context) {
        return State.values()[getPreferences(context).getInt(ZG_STATUS, 0)];
    }

    public static State getPGServiceStatus(Context context) {
        return State.values()[getPreferences(context).getInt(PG_STATUS, 0)];
    }

    public static boolean hasSession(Context context) {
        return getPreferences(context).getString(SESSION_ID, "").length() > 0;
    }

    public static boolean hasSMSNumber(Context context) {
        return getPreferences(context).getString(SMS_NUMBER, "").length() == 0;
    }

    public static String getSMSNumber(Context context) {
        return getPreferences(context).getString(SMS_NUMBER, "");
    }

    public static String getSelectedBranch(Context context) {
        return getPreferences(context).getString(BRANCH_CODE, Branch.DEFAULT.getCode());
    }


    public static boolean isBranchSelected(Context context) {
        return getPreferences(context).getBoolean(BRANCH_SET, false);
    }

    public static void setBranch(Context context, String branch) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(BRANCH_CODE, branch);
        if (!preferences.getBoolean(BRANCH_SET, false)) {
            editor.putBoolean(BRANCH_SET, true);
        }
        editor.commit();
    }

    public static void setDefaultBranch(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(BRANCH_CODE, "MGN");
        if (!preferences.getBoolean(BRANCH_SET, false)) {
            editor.putBoolean(BRANCH_SET, true);
        }
        editor.commit();
    }

    public static boolean hasAccount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(ACCOUNT_LOGIN, "").length() > 0
                && preferences.getString(ACCOUNT_PASSWORD, "").length() > 0;
    }

    public static void setAccount(Account account, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(ACCOUNT_LOGIN, account.getLogin());
        editor.putString(ACCOUNT_PASSWORD, account.getPassword());
        editor.apply();
    }

    public static boolean bralatroReachedLimit(Context context) {
        return getPreferences(context).getInt(BRALATRO_PERM_ASKED, 0) > 0;
    }

    public static void setBralatroPermCount(int count, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(BRALATRO_PERM_ASKED, count);
        editor.apply();
    }

    public static boolean rateDialogReachedLimit(Context context) {
        return getPreferences(context).getInt(APP_RATE_DIALOG_SHOWED, 0) > 8;
    }

    public static void increaseAppRateDialogShowed(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        int times = getPreferences(context).getInt(APP_RATE_DIALOG_SHOWED, 0);
        editor.putInt(APP_RATE_DIALOG_SHOWED, ++times);
        editor.apply();
    }

    public static void resetInfoScreenVisitations(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(INFO_SCREEN_VISITED + InfoScreen.CHANNEL_INFO.getName(), false);
        editor.putBoolean(INFO_SCREEN_VISITED + InfoScreen.MUSIC_BOX_INFO.getName(), false);
        editor.apply();
    }

    public static void setAccountCached(Account account, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(ACCOUNT_LOGIN_CACHED, account.getLogin());
        editor.putString(ACCOUNT_PASSWORD_CACHED, account.getPassword());
        editor.apply();
    }

    public static Account getAccountCached(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String login = preferences.getString(ACCOUNT_LOGIN_CACHED, "");
        String password = preferences.getString(ACCOUNT_PASSWORD_CACHED, "");
        return new Account(login, password);
    }

    public static void removeAccountCached(Context context) {
        setAccountCached(Account.NO_ACCOUNT, context);
    }

    public static Account getAccount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String login = preferences.getString(ACCOUNT_LOGIN, "");
        String password = preferences.getString(ACCOUNT_PASSWORD, "");
        return new Account(login, password);
    }

    public static void removeAccount(Context context) {
        setAccount(Account.NO_ACCOUNT, context);
    }
}
