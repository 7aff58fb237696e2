package com.fennotix.messenger;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of list screens with an action bar. The subclass looks up its own android.R.id.list.
 */
public class ActionBarListActivity extends ActionBarActivity {
}
