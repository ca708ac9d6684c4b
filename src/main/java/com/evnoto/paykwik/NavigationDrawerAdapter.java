/*
 * Binds a list of drawer entries to RecyclerView rows, each showing the entry's title, an icon
 * chosen by the row's position, and a marker view that is visible only on the selected row. The
 * selected row is held in the static selectedItem, so code that changes it must also have the
 * adapter rebind before the highlight moves. Icon size is read from Utils.screenWidth at bind
 * time, so that value must be set before any row is bound.
 */
package com.evnoto.paykwik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    private Context mContext;

    private LayoutInflater inflater;
    /**
     * Starts as an empty list and is replaced in the constructor. getItemCount reads this list's
     * size, so it decides how many rows exist.
     */
    private List<NavDrawerItem> data = Collections.emptyList();
    /**
     * Static, so every adapter instance shares one selection. It holds a row index and starts on
     * the first row.
     */
    public static int selectedItem = 0;

    /**
     * Keeps the caller's list reference as given, so later changes to that list appear only after
     * a notify call on the adapter.
     */
    NavigationDrawerAdapter(Context context, List<NavDrawerItem> data) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Passing the parent with attachToRoot false gives the row its layout params, and the
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.nav_drawer_row, viewGroup, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {

            // position is always below data.size() because getItemCount reports that size.
            NavDrawerItem current = data.get(position);
            myViewHolder.txtTitle.setText(current.getTitle());
            myViewHolder.txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        // Both branches set the visibility and the colour because holders are recycled. Without
        // the else, a reused holder would keep the highlight from the row it showed before.
        if (selectedItem == position) {

            myViewHolder.view.setVisibility(View.VISIBLE);
            myViewHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

        } else {
            myViewHolder.view.setVisibility(View.INVISIBLE);
            myViewHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.colorBlack));

        }

            // The icon follows the row index, not the item, so the list order must match this
            // table. Positions 4 and 6 share one drawable. A position above 13 matches no case and
            // keeps whatever icon the recycled holder already showed.
            switch (position) {
                case 0:
                    myViewHolder.imageView.setImageResource(R.drawable.img_home);
                    break;

                case 1:
                    myViewHolder.imageView.setImageResource(R.drawable.img_phone);
                    break;

                case 2:
                    myViewHolder.imageView.setImageResource(R.drawable.img_loading);
                    break;

                case 3:
                    myViewHolder.imageView.setImageResource(R.drawable.img_add_money);
                    break;

                case 4:
                    myViewHolder.imageView.setImageResource(R.drawable.img_transfer);
                    break;

                case 5:
                    myViewHolder.imageView.setImageResource(R.drawable.img_paykwik);
                    break;

                case 6:
                    myViewHolder.imageView.setImageResource(R.drawable.img_transfer);
                    break;


                case 7:
                    myViewHolder.imageView.setImageResource(R.drawable.img_chat);
                    break;

                case 8:
                    myViewHolder.imageView.setImageResource(R.drawable.img_offer);
                    break;

                case 9:
                    myViewHolder.imageView.setImageResource(R.drawable.ic_notification);
                    break;

                case 10:
                    myViewHolder.imageView.setImageResource(R.drawable.img_share);
                    break;

                case 11:
                    myViewHolder.imageView.setImageResource(R.drawable.img_notification);
                    break;

                case 12:
                    myViewHolder.imageView.setImageResource(R.drawable.img_about_us);
                    break;



                case 13:
                    myViewHolder.imageView.setImageResource(R.drawable.img_logout);
                    break;

            }

        // Gives a square icon one ninth of the screen width. For example, 1080 / 9 = 120 px on
        // each side. If screenWidth is still zero, the icon gets zero size.
        myViewHolder.imageView.getLayoutParams().height= Utils.screenWidth /9;
        myViewHolder.imageView.getLayoutParams().width= Utils.screenWidth /9;

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up the three child views once per holder, so binding does not search the row's views
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;
        private ImageView imageView;
        /**
         * The selection marker, shown only on the row at selectedItem.
         */
        private View view;


        MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            imageView=(ImageView)itemView.findViewById(R.id.imageView);
            view=itemView.findViewById(R.id.view);

        }
    }
}
