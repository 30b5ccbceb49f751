package com.velrito.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrito.BaseActivity;
import com.velrito.BaseDialogFragment;
import com.velrito.MyWorker;
import com.velrito.R;
import com.velrito.adapters.UserAdapter;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.UserEditDialog;

/**
 * Accounts: lists the users, selects, adds (through SignInActivity), edits (through
 * UserEditDialog), deletes and reorders them. Every change is saved at once; all but the order
 * are reported with FLAG_USER_CHANGE.
 */
public class UsersActivity extends BaseActivity implements View.OnClickListener,
        UserAdapter.UserSelectListener {

    /**
     * Request code for SignInActivity, checked in onActivityResult.
     */
    private static final int REQUEST_SIGN_IN = 1;
    private static final String EDIT_DLG_TAG = "EDIT_DLG_TAG";

    private UserAdapter mAdapter;
    /** Index of the user being edited in UserEditDialog. */
    private int mEditIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_layout);
        setupActionBar();

        RecyclerView list = findViewById(R.id.users_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UserAdapter(getGlobals(), this, this, this);
        list.setAdapter(mAdapter);
        // MoveCallback handles dragging rows to reorder the users.
        new ItemTouchHelper(new MoveCallback()).attachToRecyclerView(list);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A user row selects that user; the trailing row adds one. On a fresh install the only user is
     * the blank default one, so the sign-in fills it instead of adding a second user.
     */
    @Override
    public void userSelect(int sel) {
        MyGlobal global = getGlobals();
        // A negative index selects nothing.
        if (sel < 0) {
            return;
        }
        // Indexes below the user count are users. The index equal to the count is the trailing add
        // row.
        if (sel < global.getUserCount()) {
            global.setCurUser(sel);
            userChanged();
            return;
        }
        boolean newUser = !global.getCurSettings().getLogin().isEmpty();
        // A new user signs in from the empty fields of a fresh UserSettings. Otherwise the sign-in
        // starts from the current user's values.
        UserSettings user = newUser ? new UserSettings() : global.getCurSettings();
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("KEY_LOGIN", user.getLogin());
        intent.putExtra("KEY_PSW", user.getmPsw());
        intent.putExtra("KEY_LOCARUS_ID", user.getFlag(UserSettings.FLAG_LOCARUS_ID));
        // SignInActivity returns this flag, and onActivityResult uses it to decide whether a user
        // is added.
        intent.putExtra(SignInActivity.KEY_NEW_USER, newUser);
        intent.putExtra("KEY_REFRESH_TOKEN", user.getRefreshToken());
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    /**
     * Edit and delete buttons of a user row; the row index is the button's tag.
     */
    @Override
    public void onClick(View v) {
        // The tag must be the Integer row index the adapter set. Any other tag fails this cast.
        int pos = (Integer) v.getTag();
        if (v.getId() == R.id.user_item_edit) {
            UserSettings user = getGlobals().getUserByNumber(pos);
            mEditIndex = pos;
            showMyDialog(UserEditDialog.newInstance(user.getLogin(), user.getmPsw(),
                    user.getFlag(UserSettings.FLAG_LOCARUS_ID), false), EDIT_DLG_TAG);
        } else if (v.getId() == R.id.user_item_delete) {
            // Deleting takes effect at once, with no confirmation, and is saved.
            getGlobals().removeUser(pos);
            userChanged();
        }
    }

    @Override
    public boolean dialogMessage(BaseDialogFragment dialog, int command, Bundle params) {
        if (command == BaseDialogFragment.DIALOG_RESULT && dialog instanceof UserEditDialog) {
            UserSettings user = getGlobals().getUserByNumber(mEditIndex);
            String login = params.getString(UserEditDialog.REZ_LOGIN);
            String psw = params.getString(UserEditDialog.REZ_PSW);
            // A token issued for other credentials is dropped, as in SignInActivity.
            if (!login.equals(user.getLogin()) || !psw.equals(user.getmPsw())) {
                user.setRefreshToken(null);
            }
            user.setLogin(login);
            user.setPassword(psw);
            user.setFlag(UserSettings.FLAG_LOCARUS_ID, params.getBoolean(UserEditDialog.REZ_LOCARUS_ID));
            user.normalize();
            userChanged();
            return true;
        }
        return super.dialogMessage(dialog, command, params);
    }

    /**
     * A checked sign-in: the user gets the login, password and flag 121 of the result and the
     * refresh token MyWorker stored, and becomes the current user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN || resultCode != RESULT_OK || data == null) {
            return;
        }
        MyGlobal global = getGlobals();
        UserSettings user = global.getCurSettings();
        // Without the flag the result updates the current user.
        if (data.getBooleanExtra(SignInActivity.KEY_NEW_USER, false)) {
            user = new UserSettings();
            global.addUser(user);
            // The new user is appended, so its index is the count minus one.
            global.setCurUser(global.getUserCount() - 1);
        }
        user.setLogin(data.getStringExtra("KEY_LOGIN"));
        user.setPassword(data.getStringExtra("KEY_PSW"));
        user.setFlag(UserSettings.FLAG_LOCARUS_ID, data.getBooleanExtra("KEY_LOCARUS_ID", false));
        // The token is read from MyWorker's preferences file, where the sign-in check stored it.
        // It is null if none is stored.
        user.setRefreshToken(getSharedPreferences(MyWorker.KEY_USER_INFO_RESULT, Context.MODE_PRIVATE)
                .getString(MyWorker.KEY_REFRESH_TOKEN, null));
        user.normalize();
        userChanged();
    }

    private void userChanged() {
        mAdapter.update(getGlobals());
        saveSettings();
        Intent intent = new Intent();
        intent.putExtra("FLAG_USER_CHANGE", true);
        setResult(RESULT_OK, intent);
    }

    /**
     * Drags user rows up and down; the trailing add row neither moves nor takes a place.
     */
    private class MoveCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // The add row sits at index getUserCount(). With no movement flags it cannot be
            // dragged.
            if (holder.getAdapterPosition() >= getGlobals().getUserCount()) {
                return 0;
            }
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from,
                              RecyclerView.ViewHolder to) {
            int i = from.getAdapterPosition();
            int j = to.getAdapterPosition();
            // A drop onto the add row is refused, so users never move past it.
            if (j >= getGlobals().getUserCount()) {
                return false;
            }
            // The adapter and the global list move together, so row indexes keep matching user
            // numbers. Edit tags, delete tags and userSelect rely on that.
            mAdapter.move(i, j);
            getGlobals().moveUser(i, j);
            return true;
        }

        /**
         * No swipe direction is enabled in getMovementFlags, so swipes never arrive here.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                ((UserAdapter.UserViewHolder) holder).onItemSelected();
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            ((UserAdapter.UserViewHolder) holder).onItemClear();
            // The order is kept; the current user stays the same, so no change is reported.
            mAdapter.update(getGlobals());
            // The new order is saved once, when the drag ends, not on every step.
            saveSettings();
        }
    }
}
