/*
 * Builds the guest user screen from the active account. A main user sees his stored guest users
 * and the add button, a guest user sees an intro about himself and the button to delete his own
 * account, and without an active account neither button shows and the list stays empty.
 * onCreateView fills the account and guests fields that the click handlers read later, so list
 * positions index guests directly. Each click starts the registration or deletion activity with
 * the account id as the int extra "UserAccountId".
 */
package de.weltalor.umd.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.register.guest.GuestUserDeletionActivity;
import de.weltalor.umd.activity.register.guest.GuestUserRegistrationActivity;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The guest users of the active main user: a click on one opens its deletion, the button the
 * registration of a new one. A guest user who is the active account sees the deletion of himself.
 */
public class GuestUserFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set in onCreateView; onClick dereferences it, which works because both buttons are visible
     * only when an account exists.
     */
    private UserAccount account;

    /**
     * Starts empty so that a guest or a missing account yields an empty list; only a main user
     * replaces it with the stored guests.
     */
    private List<UserAccount> guests = new ArrayList<UserAccount>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guest_user_management, container, false);
        account = AccountRepository.getActiveAccount(getContext());
        // Any account type other than GUEST counts as a main user; with no active account both
        // flags are false.
        boolean guest = account != null && account.getAccountType() == AccountType.GUEST;
        boolean mainUser = account != null && !guest;
        if (mainUser) {
            guests = AccountTable.getGuestUsers(getContext(), account.getAccountId());
            ((TextView) view.findViewById(R.id.guest_user_intro)).setText(
                    getString(R.string.guest_user_list_intro, account.getVehicleRegistrationMark()));
        } else if (guest) {
            ((TextView) view.findViewById(R.id.guest_user_intro)).setText(
                    getString(R.string.guest_user_self_intro, account.getAlias(), account.getVehicleRegistrationMark()));
        }
        // The aliases keep the order of guests, so the row at position n is guests.get(n) in
        // onItemClick.
        List<String> aliases = new ArrayList<String>();
        for (UserAccount user : guests) {
            aliases.add(user.getAlias());
        }
        ListView list = (ListView) view.findViewById(R.id.guest_user_list);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, aliases));
        list.setOnItemClickListener(this);
        view.findViewById(R.id.add_guest_user).setVisibility(mainUser ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.add_guest_user).setOnClickListener(this);
        view.findViewById(R.id.delete_own_guest_user).setVisibility(guest ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.delete_own_guest_user).setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Long account id is narrowed to int for the extra, as the registration path does too.
        startActivity(new Intent(getContext(), GuestUserDeletionActivity.class)
                .putExtra("UserAccountId", guests.get(position).getAccountId().intValue()));
    }

    @Override
    public void onClick(View view) {
        // Any other click comes from delete_own_guest_user, the only other view this listener is
        // set on; the extra guestUserLayout 2 selects the deletion screen's own-account layout.
        if (view.getId() == R.id.add_guest_user) {
            startActivity(new Intent(getContext(), GuestUserRegistrationActivity.class)
                    .putExtra("UserAccountId", account.getAccountId().intValue()));
        } else {
            // the other layout of the deletion: the guest user deletes himself
            startActivity(new Intent(getContext(), GuestUserDeletionActivity.class)
                    .putExtra("UserAccountId", account.getAccountId().intValue()).putExtra("guestUserLayout", 2));
        }
    }
}
