/*
 * Builds the drawer's list from the nav_drawer_labels array and reports the adapter position of
 * each tapped row to the listener given to setDrawerListener. The host must call setDrawerListener
 * and setUp before any row is tapped, because drawerListener and mDrawerLayout both start null and
 * the click handler uses both. setUp also ties an ActionBarDrawerToggle to the toolbar, so the
 * toggle's icon follows whether the drawer is open or closed.
 */
package com.evnoto.paykwik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: one row per entry of nav_drawer_labels, in the order of
 * MainActivity.displayView's positions.
 */
public class FragmentDrawer extends Fragment {

    /**
     * Static, so it holds the layout from the latest setUp call; every row click closes the drawer
     * through it.
     */
    public static DrawerLayout mDrawerLayout;
    public static NavigationDrawerAdapter adapter;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        List<NavDrawerItem> data = new ArrayList<>();
        for (String title : getResources().getStringArray(R.array.nav_drawer_labels)) {
            data.add(new NavDrawerItem(title));
        }
        // Replaced on each onCreateView, so the static field refers to the adapter of the newest
        // list.
        adapter = new NavigationDrawerAdapter(getActivity(), data);

        final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Listeners are set each time a row view is attached rather than once in the adapter, so a
        // recycled row view gets a fresh listener whenever it comes back on screen.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDrawerLayout.closeDrawer(containerView);
                        // getChildAdapterPosition gives the row's place in the data, which is its
                        // index in nav_drawer_labels; it is RecyclerView.NO_POSITION (-1) when the
                        // view has no position.
                        drawerListener.onDrawerItemSelected(view, recyclerView.getChildAdapterPosition(view));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // Posting defers syncState until the layout has done its pending work, so the toggle's
        // icon matches the drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }
}
