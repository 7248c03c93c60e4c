/*
 * Hosts the group channel list fragment under a toolbar with an up arrow. Back presses, including
 * the up arrow, first go to an optional listener registered by hosted content; only if it returns
 * false or is absent does the default back handling run. setActionBarTitle lets hosted fragments
 * change the toolbar title.
 */
package com.evnetra.drivin.app.Chat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evnetra.drivin.app.Chat.Fragments.GroupChannelListFragment;
import com.evnetra.drivin.app.R;

public class GroupChannelActivity extends AppCompatActivity {

    public onBackPressedListener mOnBackPressedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_channel);

        Toolbar toolbar = findViewById(R.id.toolbar_group_channel);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set default fragment
        GroupChannelListFragment fragment = GroupChannelListFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the top back-stack entry, if there is one, before the list fragment replaces
        // whatever is in the container.
        fragmentManager.popBackStack();
        fragmentManager
                .beginTransaction()
                .replace(R.id.container_group_channel, fragment)
                .commit();


    }

    public interface onBackPressedListener {
        boolean onBack();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null removes it.
     */
    public void setOnBackPressedListener(onBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // A listener returning true consumes the back press, so the activity is not closed.
        if (mOnBackPressedListener != null && mOnBackPressedListener.onBack()) {
            return;
        }

        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
