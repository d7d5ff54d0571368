/*
 * Shows a customer-care poll as a list of yes/no questions and records the answers in an array
 * indexed by question position. newInstance packs the poll and the two messages into the
 * arguments. onCreateView takes the poll from the arguments or from saved state, sizes the answer
 * array to the poll, and fills a PollAdapter whose rows write into that array. When no slot is
 * left null, a row tells the host ChatBasicActivity that the poll is complete. setFinish empties
 * the list, shows the finish message and asks the activity to show the chat, so the host must be a
 * ChatBasicActivity.
 */
package com.jalletec.chatlibrary.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.model.CustomerCarePoll;

import java.util.ArrayList;
import java.util.List;

public class PollFragment extends Fragment {

    private TextView mWelcomeMessageTV;
    PollAdapter mAdapter;
    private ListView mPollListView;
    private MenuItem mButtonDone;
    private CustomerCarePoll mCarePoll;
    private String mFinishMessage;
    private String mWelcomeMessage;
    /**
     * One slot per question, in poll order; a null slot means unanswered. Both the fragment and
     * the adapter rows read and write it, and it is saved with the instance state.
     */
    private CustomerCarePoll.AnswerBoolean [] mAnswerArray;
    public static final String CUSTOMER_CARE_POLL = "CustomerCarePoll";
    public static final String CUSTOMER_CARE_FINISH = "CustomerCareFinish";
    public static final String CUSTOMER_CARE_WELCOME = "CustomerCareWelcome";
    public static final String CUSTOMER_CARE_ANSWERS = "CustomerCareAnswers";

    private boolean mIsPollFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive options-menu callbacks from its activity.
        setHasOptionsMenu(true);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The poll and the answers chosen so far are saved; the welcome and finish messages stay
        // in the arguments.
        outState.putSerializable(CUSTOMER_CARE_POLL, this.mCarePoll);
        outState.putSerializable(CUSTOMER_CARE_ANSWERS, this.mAnswerArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_poll, container, false);
        mWelcomeMessageTV = view.findViewById(R.id.welcome_tv);
        mPollListView = view.findViewById(R.id.pollListView);
        // A fresh start reads the poll from the arguments set by newInstance; a restore reads the
        // poll and the answers from saved state. The messages always come from the arguments.
        if (savedInstanceState == null) {
            this.mCarePoll = (CustomerCarePoll) getArguments().getSerializable(CUSTOMER_CARE_POLL);
        } else {
            this.mCarePoll = (CustomerCarePoll) savedInstanceState.getSerializable(CUSTOMER_CARE_POLL);
            mAnswerArray = (CustomerCarePoll.AnswerBoolean[]) savedInstanceState.getSerializable(CUSTOMER_CARE_ANSWERS);
        }
        this.mFinishMessage = getArguments().getString(CUSTOMER_CARE_FINISH);
        this.mWelcomeMessage = getArguments().getString(CUSTOMER_CARE_WELCOME);
        mWelcomeMessageTV.setText(this.mWelcomeMessage);

        // After a restore the saved answers are kept. On a fresh start, a poll of 3 questions
        // gives [null, null, null]. The array length has to match poll.poll.length, because rows
        // index both arrays by the same position.
        if (mAnswerArray == null) {
            mAnswerArray = new CustomerCarePoll.AnswerBoolean[this.mCarePoll.poll.length];
        }
        mAdapter = new PollAdapter();
        // Adds one entry per question in order, so adapter position, poll index and answer-array
        // index all refer to the same question.
        mAdapter.addQuestions(this.mCarePoll);
        mPollListView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Create instances through this method: onCreateView reads getArguments() without a null
     * check, so a fragment built without arguments fails there.
     */
    public static PollFragment newInstance(CustomerCarePoll poll, String welcomeMessage, String finishMessage) {
        PollFragment instance = new PollFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(CUSTOMER_CARE_POLL, poll);
        arguments.putString(CUSTOMER_CARE_WELCOME, welcomeMessage);
        arguments.putString(CUSTOMER_CARE_FINISH, finishMessage);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Needs onCreateView to have run, since it uses mAdapter and mWelcomeMessageTV. Only the rows
     * are cleared; mAnswerArray keeps its answers, so getAnswerArray still returns them
     * afterwards.
     */
    public void setFinish() {
        mAdapter.clearPoll();
        mAdapter.notifyDataSetChanged();
        mIsPollFinished = true;
        mWelcomeMessageTV.setText(this.mFinishMessage);
        ((ChatBasicActivity)this.getActivity()).showChat();
    }

    /**
     * Returns the live array, not a copy; unanswered questions are null and later answers show up
     * in it.
     */
    public CustomerCarePoll.AnswerBoolean[] getAnswerArray() {
        return this.mAnswerArray;
    }

    /**
     * Inner class that reads the fragment's mAnswerArray and mCarePoll directly, so it must only
     * be built after both are set.
     */
    private class PollAdapter extends BaseAdapter{

        private List<PollEntry> questions = new ArrayList<>();

        private class PollEntry{
            public int id;
            public String question;
            public Boolean value;

            public PollEntry(int id, String question, Boolean value){
                this.id = id;
                this.question = question;
                this.value = value;
            }
        }

        /**
         * The synchronized methods lock on the adapter instance, so list changes made through them
         * do not interleave.
         */
        public synchronized void clearPoll() {
            this.questions.clear();
        }

        public synchronized void addQuestion(int id, String question, boolean value){
            questions.add(new PollEntry(id, question, false));
        }

        /**
         * Copies each question's id and text in poll order, with a null value.
         */
        public synchronized void addQuestions(CustomerCarePoll poll){
            for ( int i = 0 ; i < poll.poll.length; i++) {
                CustomerCarePoll.Question question = poll.poll[i];
                questions.add(new PollEntry(question.questionId, question.question, null));
            }
        }

        public synchronized void updateValue(String id, boolean value){
            if(id==null){
                return;
            }
            for(PollEntry e : questions){
                if(id.equals(e.id)){
                    e.value = value;
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        public PollAdapter getAdapter() {
            return mAdapter;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View root = convertView;
            if (root == null) {
                // New rows are inflated without a parent; recycled rows are reused as they are.
                root = View.inflate(getActivity(), R.layout.row_poll, null);
            }
            final PollEntry e = (PollEntry) getItem(position);
            TextView question =  root.findViewById(R.id.question_tv);
            question.setText(e.question);
            RadioGroup radioGroup = root.findViewById(R.id.response);
            // A recycled row shows the answer of its current position, or none.
            radioGroup.setOnCheckedChangeListener(null);
            if (mAnswerArray[position] == null) {
                radioGroup.clearCheck();
            } else {
                radioGroup.check(mAnswerArray[position].answer ? R.id.response_yes : R.id.response_no);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Builds a fresh answer for the question at this index each time, so
                        // switching from yes to no replaces the earlier answer rather than editing
                        // it.
                        mAnswerArray[position] = new CustomerCarePoll.AnswerBoolean(mCarePoll.poll[position]);
                        if (checkedId == R.id.response_yes) {
                            mAnswerArray[position].answer = true;
                        } else {
                            mAnswerArray[position].answer = false;
                        }

                    // Completion means every question has an answer, rows never scrolled into
                    // view included.
                    boolean isCompleted = true;
                    // For example, with 3 questions where only 0 and 2 are answered, slot 1 is
                    // null and the poll stays incomplete.
                    for( int i = 0; i < mAnswerArray.length; i++) {
                        if(mAnswerArray[i] == null) {
                            isCompleted = false;
                            break;
                        }
                    }

                    // Only ever reports true; nothing here sets the completed flag back to false.
                    if(isCompleted) {
                        ((ChatBasicActivity) getActivity()).setPollCompleted(true);
                    }
                }

            });

            return root;
        }
    }
}
