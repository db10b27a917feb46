/*
 * Shows a screen whose content view receives the R.string.impressum_text text through DialogUtil
 * during initActionBar, after the layout has been inflated. No menu items are added, and selecting
 * any options item navigates up to the parent activity.
 */
package de.weltalor.umd.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.DialogUtil;

public class ImpressumActivity extends AbstractUmdActivity {

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.impressum);

        initActionBar(aSavedInstanceState);
    }

    @Override
    protected void initActionBar(final Bundle pSavedInstanceState) {
        super.initActionBar(pSavedInstanceState);

        DialogUtil.setContentText(this, R.id.impressum_content, R.string.impressum_text);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {
        return true;
    }

}
