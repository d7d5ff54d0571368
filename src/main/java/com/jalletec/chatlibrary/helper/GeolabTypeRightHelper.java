/*
 * Drives address autocomplete on an EditText. While a method (town or street) is set, each
 * non-empty text change sends a GET request to a type-right service, parses the callback-wrapped
 * reply into suggestions and shows them in a RecyclerView. Tapping a suggestion stores it as the
 * selected town or street and writes its label into the field. Street lookups need a selected
 * town, either tapped earlier or passed as JSON to setSuggestionMethodStreet. mCurrentApiMethod is
 * the shared state that gates requests; it is briefly cleared during programmatic text changes and
 * reset after a street message is sent.
 */
package com.jalletec.chatlibrary.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.model.GeolabSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public class GeolabTypeRightHelper {

    /**
     * Shows the suggestion list, with header items in bold, and forwards taps on a row to the
     * listener.
     */
    private static class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.Holder> {

        public interface Listener {
            void onItemClick(GeolabSuggestion suggestion);
        }

        private List<GeolabSuggestion> items = new ArrayList<>();
        private Context context;
        private Listener listener;

        SuggestionsAdapter(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Keeps the given list as it is and redraws every row, since the whole list changes on
         * each reply.
         */
        void setItems(List<GeolabSuggestion> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.row_type_right_suggestion, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final GeolabSuggestion suggestion = items.get(position);
            // Both branches set the typeface because holders are recycled. A holder reused from a
            // header would otherwise stay bold.
            if (suggestion.isHeader()) {
                holder.label.setTypeface(null, Typeface.BOLD);
            } else {
                holder.label.setTypeface(null, Typeface.NORMAL);
            }
            holder.label.setText(suggestion.getLabelText());
            // Each bind installs a new click listener bound to this row's suggestion, replacing
            // the one from the holder's previous use.
            holder.itemView.setOnClickListener(v -> listener.onItemClick(suggestion));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so the same id can refer to different suggestions after
            // setItems.
            return position;
        }

        class Holder extends RecyclerView.ViewHolder {

            TextView label;

            Holder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.label);
            }
        }

    }

    public static final String METHOD_GET_TOWN = "GetTown";
    public static final String METHOD_GET_STREET = "GetStreet";

    @StringDef({METHOD_GET_TOWN, METHOD_GET_STREET})
    public @interface Method {
    }

    /**
     * Non-greedy, so it matches from the first '[' to the first ']' after it. For example,
     * Callback(["a","b"]) yields ["a","b"]. A ']' inside an element would end the match early.
     */
    private static final Pattern PATTERN_JSON_ARRAY = Pattern.compile("\\[(.+?)]");

    private Context mContext;
    private EditText mEditText;
    private RecyclerView mRecyclerView;
    private SuggestionsAdapter mSuggestionsAdapter;
    private GeolabSuggestion mSelectedTown;
    private GeolabSuggestion mSelectedStreet;
    /**
     * Null means no lookup: typing sends nothing and getSelectedSuggestion returns null.
     */
    private String mCurrentApiMethod = null;
    private RequestQueue mRequestQueue;

    public GeolabTypeRightHelper(Context context, EditText editText, RecyclerView recyclerView) {
        mContext = context;
        mEditText = editText;
        mRecyclerView = recyclerView;
        mRequestQueue = Volley.newRequestQueue(mContext);
        init();
    }

    public void setSuggestionMethodTown() {
        mCurrentApiMethod = METHOD_GET_TOWN;
    }

    /**
     * The town comes from the caller's JSON rather than a tap, so a street lookup can start
     * without town mode. Its codes are used in every street request that follows.
     */
    public void setSuggestionMethodStreet(String jsonDataTown) {
        mCurrentApiMethod = METHOD_GET_STREET;
        final Gson gson = new Gson();
        mSelectedTown = gson.fromJson(jsonDataTown, GeolabSuggestion.class);
    }

    /**
     * Returns the selection that matches the current mode. After onMessageSent in street mode the
     * method is null, so this returns null.
     */
    public GeolabSuggestion getSelectedSuggestion() {
        if (METHOD_GET_TOWN.equals(mCurrentApiMethod)) {
            return mSelectedTown;
        } else if (METHOD_GET_STREET.equals(mCurrentApiMethod)) {
            return mSelectedStreet;
        }
        return null;
    }

    public void onMessageSent() {
        // Only street mode ends when a message is sent. Town mode stays active until one of the
        // setters changes it.
        if (METHOD_GET_STREET.equals(mCurrentApiMethod)) {
            mCurrentApiMethod = null;
        }
    }

    private void init() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mSuggestionsAdapter = new SuggestionsAdapter(mContext, new SuggestionsAdapter.Listener() {
            @Override
            public void onItemClick(GeolabSuggestion suggestion) {
                // The mode is copied so it can be restored after the cleared-method setText below.
                final String currentMethod = mCurrentApiMethod;
                hideSuggestionPanel();
                if (METHOD_GET_TOWN.equals(currentMethod)) {
                    mSelectedTown = suggestion;
                } else if (METHOD_GET_STREET.equals(currentMethod)) {
                    mSelectedStreet = suggestion;
                }

                // Clear the method so that setting the text doesn't trigger a new request
                mCurrentApiMethod = null;
                mEditText.setText(suggestion.getLabelText());
                // Restored so that the user's next edit fetches suggestions again in the same
                // mode.
                mCurrentApiMethod = currentMethod;
            }
        });
        mRecyclerView.setAdapter(mSuggestionsAdapter);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the panel and cancels pending requests instead of querying.
                // With no method set, non-empty text does nothing.
                if (s.length() == 0) {
                    hideSuggestionPanel();
                } else {
                    if (METHOD_GET_TOWN.equals(mCurrentApiMethod)) {
                        sendGeolabGetTownRequest(s.toString());
                    } else if (METHOD_GET_STREET.equals(mCurrentApiMethod)) {
                        sendGeolabGetStreetRequest(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showSuggestionsPanel() {
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideSuggestionPanel() {
        // A reply still on its way would show suggestions again, so it is cancelled.
        mRequestQueue.cancelAll(this);
        // INVISIBLE rather than GONE, so the list keeps its space in the layout.
        mRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the GET URL for the service, and HttpUrl encodes each query value. For example,
     * method GetTown with prefix "Ro" gives ...?methodName=GetTown&prefixText=Ro&... with count
     * 20. The callback parameter names the wrapper that parseResponse strips off.
     */
    private String getSuggestionRequestUrl(String methodName, String prefixText) {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host("geo.typeright.example");
        builder.addPathSegments("TypeRightServer/TypeRightServer");
        builder.addQueryParameter("methodName", methodName);
        builder.addQueryParameter("prefixText", prefixText);
        builder.addQueryParameter("province", "");
        builder.addQueryParameter("count", String.valueOf(20));
        builder.addQueryParameter("loc", "https://home.portal.example/");
        builder.addQueryParameter("host", "home.portal.example");
        builder.addQueryParameter("callback", "Callback");
        return builder.build().toString();
    }

    private void sendGeolabGetTownRequest(String userInput) {
        // Errors are ignored, so a failed request leaves the panel as it was.
        sendGeolabTypeRightApiRequest(getSuggestionRequestUrl(METHOD_GET_TOWN, userInput), response -> onGeolabSuggestions(parseResponse(response)), error -> {
        });
    }

    private void sendGeolabGetStreetRequest(String userInput) {
        // Without a selected town no street request is made, and typing shows nothing.
        if (mSelectedTown == null) {
            return;
        }
        // The prefix packs town code, sub-town code and input joined by '&'. For example, town 12,
        // sub-town 3 and input Main give "12&3&Main". Because it goes through addQueryParameter,
        // the '&' characters are encoded and the whole string stays one value of prefixText.
        sendGeolabTypeRightApiRequest(getSuggestionRequestUrl(METHOD_GET_STREET, mSelectedTown.getTownCode() + "&" + mSelectedTown.getSubTownCode() + "&" + userInput), response -> onGeolabSuggestions(parseResponse(response)), error -> {
        });
    }

    private void sendGeolabTypeRightApiRequest(String url,
                                               Response.Listener<String> listener,
                                               Response.ErrorListener errorListener) {
        // Each call clears the queue's cache, so every keystroke makes a fresh network request.
        // Earlier requests are cancelled, so only the reply for the latest text is shown.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // The helper itself is the tag, so cancelAll(this) here and in hideSuggestionPanel matches
        // every request it sent.
        stringRequest.setTag(this);
        mRequestQueue.cancelAll(this);
        mRequestQueue.getCache().clear();
        mRequestQueue.add(stringRequest);
    }

    @NonNull
    private static List<GeolabSuggestion> parseResponse(String response) {
        final List<GeolabSuggestion> result = new ArrayList<>();
        if (!TextUtils.isEmpty(response)) {
            // The response is wrapped in a callback; extract the JSON array of JSON strings
            final Matcher jsonArrayMatcher = PATTERN_JSON_ARRAY.matcher(response);
            if (jsonArrayMatcher.find()) {
                final String jsonArray = jsonArrayMatcher.group();
                final Gson gson = new Gson();
                try {
                    // First pass: the outer array is read as a list of strings.
                    final List<String> jsonElements = gson.fromJson(jsonArray, (new TypeToken<List<String>>() {
                    }).getType());
                    for (String jsonElement : jsonElements) {
                        result.add(gson.fromJson(jsonElement, GeolabSuggestion.class));
                    }
                } catch (Exception e) {
                    // Suggestions parsed before the failing element stay in the result, so the
                    // caller may get a partial list.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void onGeolabSuggestions(List<GeolabSuggestion> suggestions) {
        // An empty result hides the panel, which also cancels any request still pending, so stale
        // suggestions disappear.
        if (suggestions.isEmpty()) {
            hideSuggestionPanel();
        } else {
            mSuggestionsAdapter.setItems(suggestions);
            showSuggestionsPanel();
        }
    }

}
