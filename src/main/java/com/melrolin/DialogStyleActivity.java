package com.melrolin;

/**
 * Activities shown as dialogs. BaseActivity gives them the DialogActivityStyle variant of the
 * chosen theme.
 */
public abstract class DialogStyleActivity extends BaseActivity {
}
