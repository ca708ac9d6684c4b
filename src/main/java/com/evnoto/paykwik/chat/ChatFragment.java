/*
 * Runs a support chat screen: a message list, a text field and a send button. The initial load,
 * the send button, pull-to-refresh and a timed poll each run getChatDetail, which posts the
 * pending message (or an empty one) to the chat API and passes the reply to parseResponse.
 * parseResponse replaces the static chatItem, updates the shared balances and the input's enabled
 * state, then attaches or refreshes ChatAdapter, which draws its rows straight from chatItem. The
 * field message is shared between the send button and each request: onPreExecute takes it, and
 * onPostExecute may give it back on failure. The poll runs on handler until onDestroyView clears
 * it.
 */
package com.evnoto.paykwik.chat;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.FragmentDrawer;
import com.evnoto.paykwik.GCMPushReceiverService;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.NavigationDrawerAdapter;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.home.HomeFragment;
import com.evnoto.paykwik.https.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ChatFragment extends Fragment {

    /**
     * These view and adapter fields are static so the poll, the task and the adapter reach the
     * same objects; each onCreateView replaces them.
     */
    public static ListView listView;
    public static ChatAdapter chatAdapter;
    public static EditText etMessage;
    public static ImageView btnSend;
    /**
     * Null until the first successful reply, and ChatAdapter reads it directly, so the adapter is
     * attached only after parseResponse has set it.
     */
    public static ChatItem chatItem;
    /**
     * Set true in onCreateView; the poll checks it before each request.
     */
    public static boolean isChatOpen = false;
    /**
     * Recalculated in onCreateView from the screen height, so this starting value only holds
     * before the first view is made.
     */
    public static int CHAT_PADDING = 30;
    /**
     * 9000 ms between poll runs.
     */
    public static int REFRESH_TIME = 9 * 1000;
    private ImageView imgJumpToEnd;
    private ImageView imgJumpToTop;
    /**
     * Text waiting to be sent; it is non-empty only between a send click and the start of a
     * request, or after a click made while offline.
     */
    private String message = "";
    private Handler handler = new Handler();
    /**
     * Per fragment instance, so each new view attaches its freshly created chatAdapter once.
     */
    private boolean isAdapterSet = false;
    /**
     * Position of the row drawn last, compared in getView to tell the scroll direction.
     */
    private int lastPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        GCMPushReceiverService.message = "";
        // For example, a screen height of 1920 gives 48 px of padding on each side of every
        // bubble.
        CHAT_PADDING = Utils.screenHeight / 40;
        // Marks drawer entry 7 as selected and redraws the drawer so the highlight shows.
        NavigationDrawerAdapter.selectedItem = 7;
        FragmentDrawer.adapter.notifyDataSetChanged();
        TextView txtNote = (TextView) rootView.findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.BOLD);
        txtNote.setText("Our supporting team will respond you within 24 hours (In working days)");

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        imageView.setVisibility(View.GONE);
        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView), getActivity(), 0);
        chatAdapter = new ChatAdapter();
        btnSend = (ImageView) rootView.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. The text is copied into message before the field is
                // cleared, because the request takes message as it starts.
                if (!TextUtils.isEmpty(etMessage.getText().toString())) {
                    message = etMessage.getText().toString();
                    if (Utils.isNetworkAvailable(getActivity())) {
                        new getChatDetail().execute(APIConstant.API_CHAT);
                        etMessage.setText("");
                    } else {
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
        etMessage = (EditText) rootView.findViewById(R.id.etMessage);
        etMessage.setFocusable(true);
        etMessage.requestFocus();
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send icon shows send1 while the field is empty and send_button once it holds
                // text.
                if (s.toString().equals("")) {
                    btnSend.setBackgroundResource(R.drawable.send1);
                } else {
                    btnSend.setBackgroundResource(R.drawable.send_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView = (ListView) rootView.findViewById(R.id.listView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the request runs without a visible refresh
                // indicator.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getChatDetail().execute(APIConstant.API_CHAT);
                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });
        // Both the text field and the root view forward a back-key release, since either may hold
        // focus; returning false lets the event carry on.
        etMessage.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Go back to home when the back key is released
                if ((event.getAction() == KeyEvent.ACTION_UP) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    onBackPressed();
                }
                return false;
            }
        });

        // The first load runs without the network check used by send and refresh.
        new getChatDetail().execute(APIConstant.API_CHAT);
        isChatOpen = true;
        handler = new Handler();
        // The first poll fires one REFRESH_TIME after the view is created; pollChat then
        // reschedules itself.
        handler.postDelayed(pollChat(), REFRESH_TIME);
        imgJumpToEnd = (ImageView) rootView.findViewById(R.id.imgMainBalance);
        imgJumpToEnd.setVisibility(View.GONE);
        imgJumpToEnd.bringToFront();
        // For example, a screen height of 1920 makes each jump button 160 px square.
        imgJumpToEnd.getLayoutParams().height = Utils.screenHeight / 12;
        imgJumpToEnd.getLayoutParams().width = Utils.screenHeight / 12;
        imgJumpToEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listView.smoothScrollToPosition(chatItem.content.size());
                    imgJumpToEnd.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        imgJumpToTop = (ImageView) rootView.findViewById(R.id.imgOnlineBalance);
        imgJumpToTop.setVisibility(View.GONE);
        imgJumpToTop.bringToFront();
        imgJumpToTop.getLayoutParams().height = Utils.screenHeight / 12;
        imgJumpToTop.getLayoutParams().width = Utils.screenHeight / 12;
        imgJumpToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listView.smoothScrollToPosition(0);
                    imgJumpToTop.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Go back to home when the back key is released
                if ((event.getAction() == KeyEvent.ACTION_UP) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    onBackPressed();
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The poll posted in onCreateView ends with its view, so leaving chat stops its requests
        // and a later visit starts a single new one.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Swaps HomeFragment into container_body and resets the action bar title and MainActivity's
     * selection to -1.
     */
    private void onBackPressed() {
        Fragment fragment = new HomeFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = -1;
    }

    /**
     * Each run posts the next run before starting its request, so polling keeps its REFRESH_TIME
     * rhythm whether or not a request succeeds. The handler calls run on the main thread, where
     * AsyncTask.execute has to be called.
     */
    private Runnable pollChat() {
        return new TimerTask() {
            @Override
            public void run() {
                handler.postDelayed(pollChat(), REFRESH_TIME);
                if (isChatOpen) {
                    new getChatDetail().execute(APIConstant.API_CHAT);
                }
            }
        };
    }

    /**
     * Only the first call attaches the adapter; later calls just notify it. Because this is
     * reached only from a successful parseResponse, getCount never runs while chatItem is null.
     */
    private void setAdapter() {
        if (isAdapterSet) {
            chatAdapter.notifyDataSetChanged();
        } else {
            listView.setAdapter(chatAdapter);
        }
        isAdapterSet = true;
    }

    /**
     * One POST to the URL in params[0] per execution; the reply is parsed back on the main thread.
     */
    private class getChatDetail extends AsyncTask<String, Void, Boolean> {

        private String responseString = "";
        private String query = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The request takes the pending message, so a poll or refresh started before this
            // reply is handled does not send it again.
            query = message;
            message = "";
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // Form fields sent: the logged-in user's id, the query text and the sender type
                // "user".
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                // The typed text travels as query; refreshes and polls send whatever message
                // held when they started.
                nameValuePair.add(new BasicNameValuePair("query", query));
                nameValuePair.add(new BasicNameValuePair("type", "user"));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                // DataLoader.secureLoadData makes the actual request with the same URL and form
                // pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // Success here only means a body arrived; parseResponse still checks its
                    // status before using it.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    success = true;
                }
            } catch (Exception e) {
            }

            // False when any exception is thrown or the reply has no entity; onPostExecute then
            // leaves the list unchanged and hands the message back for the next request.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                parseResponse(responseString);
            } else if (message.isEmpty()) {
                message = query;
            }
        }
    }

    /**
     * The reply is used only when it parses to a non-null object with a non-null content list and
     * status "success"; in any other case, including a parse exception, the list, balances and
     * input stay as they were.
     */
    private void parseResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            // chatItem is replaced wholesale, but only by a reply that passes these checks; the
            // adapter reads this static field on every call, so notifying it is enough to show
            // the new data.
            ChatItem reply = gson.fromJson(jsonResp, ChatItem.class);
            if (reply != null) {
                if (reply.content != null) {
                    if (reply.status.equals("success")) {
                        chatItem = reply;
                        // An empty balance keeps the previous value; for example, balance "" with
                        // Utils.balance "100" leaves it at "100".
                        Utils.balance = chatItem.balance.equals("") ? Utils.balance : chatItem.balance;
                        Utils.onlineBalance = chatItem.online.equals("") ? Utils.onlineBalance : chatItem.online;
                        Utils.offlineBalance = chatItem.offline.equals("") ? Utils.offlineBalance : chatItem.offline;
                        MainActivity.setActionbarBalance(getActivity());
                        // is_active "1" enables the input; any other value disables it and shows
                        // the server's message as a toast.
                        if (chatItem.is_active.equals("1")) {
                            etMessage.setEnabled(true);
                        } else {
                            etMessage.setEnabled(false);
                            Toast.makeText(getActivity(), chatItem.message, Toast.LENGTH_SHORT).show();
                        }
                        setAdapter();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row count and items come from chatItem.content on each call, so replacing chatItem and
     * notifying is enough to redraw.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatItem.content.size();
        }

        @Override
        public Object getItem(int position) {
            return chatItem.content.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag,
            // otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_chat, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
                viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                viewHolder.txtMessage.setTypeface(Utils.font, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each row shows the query text, a line break, then the created time small and
            // underlined; the color value is the int returned by getColor, joined into the HTML as
            // decimal text.
            String rowText = chatItem.content.get(position).query + "<br><font size=\"2\" color='" + getResources().getColor(R.color.colorBlack) + "'><u><small>" + chatItem.content.get(position).created + "</small></u></font>";
            viewHolder.txtMessage.setText(Html.fromHtml(rowText));

            // Type "user", in any letter case, gives a right-aligned chat_bg1 bubble; every other
            // type gives a left-aligned chat_bg2 bubble, both in white text.
            if (chatItem.content.get(position).type.toLowerCase().equals("user")) {
                viewHolder.txtMessage.setBackgroundResource(R.drawable.chat_bg1);
                viewHolder.txtMessage.setTextColor(getResources().getColor(R.color.colorWhite));
                viewHolder.linearLayout.setGravity(Gravity.RIGHT);
            } else {
                viewHolder.txtMessage.setBackgroundResource(R.drawable.chat_bg2);
                viewHolder.txtMessage.setTextColor(getResources().getColor(R.color.colorWhite));
                viewHolder.linearLayout.setGravity(Gravity.LEFT);
            }
            viewHolder.txtMessage.setPadding(CHAT_PADDING, CHAT_PADDING, CHAT_PADDING, CHAT_PADDING);

            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // For example, drawing row 6 after row 5 shows jump-to-end and hides jump-to-top,
            // while drawing row 3 after row 6 does the reverse.
            if (position >= lastPosition) {
                imgJumpToEnd.setVisibility(View.VISIBLE);
                imgJumpToTop.setVisibility(View.GONE);
            } else {
                imgJumpToEnd.setVisibility(View.GONE);
                imgJumpToTop.setVisibility(View.VISIBLE);
            }
            lastPosition = position;
            return convertView;
        }
    }

    /**
     * Caches a row's layout and text view on its convertView so getView skips repeated
     * findViewById calls.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private TextView txtMessage;
    }
}
