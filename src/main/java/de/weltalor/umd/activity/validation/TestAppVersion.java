/*
 * Validation check that compares the installed app's version code with the minimum that
 * AccountRepository reads from the back end's configuration, run and reported through TestTask.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.Logger;

import org.json.JSONException;

/**
 * Passes when the installed app is not older than the version the back end's configuration names.
 */
public class TestAppVersion<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestAppVersion(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        PackageInfo installed = DialogUtil.getPackageInfo(context);
        try {
            Integer required = new AccountRepository(context).getVersionCode();
            // && binds tighter than ||, so a null minimum passes on its own; otherwise a missing
            // package info fails, and, for example, installed 12 against required 13 fails while
            // 13 passes.
            return required == null || installed != null && installed.versionCode >= required;
        } catch (JSONException e) {
            // Configuration that cannot be parsed is logged and counted as a failure.
            Logger.warn("TestAppVersion", e.getMessage(), e);
            return false;
        }
    }
}
